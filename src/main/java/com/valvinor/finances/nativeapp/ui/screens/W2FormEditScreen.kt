/*
 * Composable screen for adding or editing a W-2 form, keyed by whether formId is null. Each field
 * lives in remembered string state. A LaunchedEffect loads the employee list and, when editing,
 * finds the stored form and copies it into that state. The same state holders go to
 * W2FormEditBody, so the body and the loader share one set of values.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EmployeeInfo
import com.valvinor.finances.nativeapp.data.W2FormInfo
import java.util.Calendar

@Composable
fun W2FormEditScreen(container: AppContainer, formId: Int?, presetYear: Int? = null, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val employees = remember { mutableStateOf<List<EmployeeInfo>>(emptyList()) }
    val selectedContactId = remember { mutableStateOf<Int?>(null) }
    // The year is kept as text and defaults to presetYear, or else the current calendar year.
    val formYear = remember { mutableStateOf((presetYear ?: Calendar.getInstance().get(Calendar.YEAR)).toString()) }
    // Amount boxes start as the text "0" rather than empty.
    val box1 = remember { mutableStateOf("0") }; val box2 = remember { mutableStateOf("0") }; val box3 = remember { mutableStateOf("0") }
    val box4 = remember { mutableStateOf("0") }; val box5 = remember { mutableStateOf("0") }; val box6 = remember { mutableStateOf("0") }
    val box16 = remember { mutableStateOf("0") }; val box17 = remember { mutableStateOf("0") }; val notes = remember { mutableStateOf("") }
    val empExpanded = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }; val confirmDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on formId and presetYear, so the load reruns when either changes; remembered values
    // from a previous run are kept unless overwritten.
    LaunchedEffect(formId, presetYear) {
        // For a new form, the first employee is preselected only when none is chosen yet; with no
        // employees the selection stays null.
        // A failed load shows its message above the form instead of ending the app.
        try {
        employees.value = container.api.employees()
        if (formId != null) {
            // Uses the same default as formYear, so an edit without presetYear searches around the
            // current year.
            val baseYear = presetYear ?: Calendar.getInstance().get(Calendar.YEAR)
            var target: W2FormInfo? = null
            // Look for the form in the base year, then the year before and the year after.
            for (y in listOf(baseYear, baseYear - 1, baseYear + 1)) { val idx = container.api.w2Index(y); target = idx.forms.find { it.id == formId }; if (target != null) break }
            // If no index contains the form, the fields keep their defaults and no error is set.
            target?.let { w2FormEditLoadForm(selectedContactId, formYear, box1, box2, box3, box4, box5, box6, box16, box17, notes, it) }
        } else if (selectedContactId.value == null) { selectedContactId.value = employees.value.firstOrNull()?.id }
        } catch (e: Exception) { error.value = e.message }
    }
    ScreenWithOptionalBack(if (formId == null) "Add W-2" else "Edit W-2", onBack) {
        // Passes scope and every state holder, so edits in the body change the same values the
        // loader filled.
        W2FormEditBody(scope, container, formId, onDone, error, empExpanded, employees, selectedContactId, formYear, box1, box2, box3, box4, box5, box6, box16, box17, notes, saving, confirmDelete)
    }
}
