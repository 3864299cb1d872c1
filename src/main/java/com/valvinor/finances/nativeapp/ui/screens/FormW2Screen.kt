/*
 * Shows a refreshable list of W-2 forms for a typed year, fetched through container.api.w2Index.
 * The snapshot, year text, error and refresh flag live in remembered Compose state. load() runs
 * once on first composition and again on each pull-to-refresh, but editing the year field does not
 * reload by itself. Tapping a form, or the new-form button, passes that form or null to
 * onEditForm.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.W2FormInfo
import com.valvinor.finances.nativeapp.data.W2Snapshot
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.util.Money
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
fun FormW2Screen(
    container: AppContainer,
    onBack: (() -> Unit)? = null,
    onEditForm: (W2FormInfo?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var snapshot by remember { mutableStateOf<W2Snapshot?>(null) }
    // Starts as the device's current calendar year in text form, so the first load asks for that
    // year.
    var year by remember { mutableStateOf(Calendar.getInstance().get(Calendar.YEAR).toString()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }

    // Loads the W-2 index for the entered year; a non-numeric year asks for no year.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            val api = container.api
            // The snapshot is only replaced on success, so after a failure the previous list stays
            // visible beneath the error.
            snapshot = api.w2Index(year.toIntOrNull())
        } catch (e: Exception) {
            // The message can be null, in which case error stays null even though the load failed.
            error = e.message
        } finally {
            // Runs on both paths, so the refresh indicator clears whether the call succeeds or
            // throws.
            refreshing = false
        }
    }

    // Keyed on Unit, so this fires once when the screen enters composition, not on recomposition
    // or year edits.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("W-2 forms", onBack) {
    RefreshList(
        refreshing = refreshing,
        onRefresh = { scope.launch { load() } },
        content = {
            item { ErrorText(error) }
            item {
                OutlinedTextField(
                    year,
                    onValueChange = { year = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Year") },
                    singleLine = true,
                )
            }
            snapshot?.let { w2 ->
                item {
                    MetricRow(
                        "Employees",
                        w2.employeeCount.toString(),
                        "${w2.forms.size} W-2 forms",
                    )
                }
                item {
                    // Passing null tells the caller to create a form rather than edit one.
                    TextButton(onClick = { onEditForm(null) }, modifier = Modifier.fillMaxWidth()) {
                        Text("New W-2 form")
                    }
                }
                if (w2.forms.isEmpty()) {
                    // Uses the year from the response, not the text field, so the message matches
                    // the data shown even if the field was edited since.
                    item { EmptyState("No W-2 forms for ${w2.year}") }
                }
                // Form ids serve as lazy-list keys and must be unique within the snapshot, because
                // duplicate keys make the lazy list throw.
                items(w2.forms, key = { it.id }) { form ->
                    ListItem(
                        headlineContent = { Text("${form.employeeName} — ${form.calendarYear}") },
                        supportingContent = {
                            Text("Box 1 wages · ${Money.format(form.form.box1Wages)}")
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onEditForm(form) },
                    )
                }
            }
        },
    )
    }
}
