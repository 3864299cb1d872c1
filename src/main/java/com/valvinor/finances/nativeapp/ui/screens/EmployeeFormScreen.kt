package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer

@Composable
internal fun EmployeeFormScreen(container: AppContainer, employeeId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val name = remember { mutableStateOf("") }
    val jobTitle = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("US") }
    val addressLine1 = remember { mutableStateOf("") }
    val postalCode = remember { mutableStateOf("") }
    val hireDate = remember { mutableStateOf("") }
    val tinLast4 = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // When editing, fill the form from the matching employee record.
    LaunchedEffect(employeeId) {
        // A null id means a new employee, so there is nothing to load.
        if (employeeId == null) return@LaunchedEffect
        // The whole employee list is fetched and searched by id. If no record matches, the fields
        // keep their blank defaults while the title still reads "Edit employee".
        // A failed load shows its message above the form instead of ending the app.
        val e = try { container.api.employees().firstOrNull { it.id == employeeId } } catch (x: Exception) { error.value = x.message; null }
            ?: return@LaunchedEffect
        name.value = e.name; jobTitle.value = e.jobTitle.orEmpty(); email.value = e.email.orEmpty()
        city.value = e.city.orEmpty(); region.value = e.region.orEmpty()
        // A missing country falls back to "US", the same default a new employee form starts with.
        country.value = e.country ?: "US"; addressLine1.value = e.addressLine1.orEmpty()
        postalCode.value = e.postalCode.orEmpty(); hireDate.value = e.hireDate.orEmpty()
        tinLast4.value = e.tinLast4.orEmpty()
    }

    ScreenWithOptionalBack(if (employeeId == null) "Add employee" else "Edit employee", onBack) {
        // The state holders are passed in as they are, so EmployeeFormScreenContent reads and writes the
        // same values.
        EmployeeFormScreenContent(
            scope, container, employeeId, onDone, error, name, jobTitle, email,
            addressLine1, city, region, postalCode, country, hireDate, tinLast4,
            saving, confirmDelete
        )
    }
}
