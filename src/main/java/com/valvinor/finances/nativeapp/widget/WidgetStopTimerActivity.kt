/*
 * Shows a single Compose form that turns a stopwatch reading into a time entry. onCreate reads the
 * elapsed milliseconds from the launching intent, derives a suggested hour count with
 * hoursFromElapsed and a clock label with formatClock, then builds the form from a set of
 * remembered state holders. The contact id, customer list, product list and error holders go to
 * loadLookups once when the form first composes. The dropdowns, fields and checkbox edit the same
 * holders, and Save hands them all to saveEntry in a coroutine. Cancel only finishes the activity.
 */
package com.valvinor.finances.nativeapp.widget

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.CopperApp
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.theme.CopperTheme
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.round
import kotlinx.coroutines.launch

/**
 * Turns the elapsed time passed in the intent into a time entry form.
 */
class WidgetStopTimerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0 and a negative value is clamped to 0, so the form still opens
        // and suggests the one-minute minimum of 0.02 hours.
        val elapsedMs = intent.getLongExtra(EXTRA_ELAPSED_MS, 0L).coerceAtLeast(0L)
        val suggestedHours = hoursFromElapsed(elapsedMs)
        val app = application as CopperApp

        // Every form value lives in plain remember state, so it exists only while this composition
        // does and starts fresh from the intent if the activity is recreated.
        setContent {
            CopperTheme {
                val customers = remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
                val products = remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
                val contactId = remember { mutableIntStateOf(0) }
                val vendorId = remember { mutableIntStateOf(0) }
                val itemId = remember { mutableIntStateOf(0) }
                val billable = remember { mutableStateOf(true) }
                val notes = remember { mutableStateOf("") }
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // the prefilled text is always in a form like 1.50.
                val hours = remember { mutableStateOf(String.format(Locale.US, "%.2f", suggestedHours)) }
                val error = remember { mutableStateOf<String?>(null) }
                val saving = remember { mutableStateOf(false) }
                val customerMenu = remember { mutableStateOf(false) }
                val productMenu = remember { mutableStateOf(false) }
                val scope = rememberCoroutineScope()

                // Keyed on Unit, so the lookup load runs once when the form enters composition and
                // is not repeated on recomposition.
                LaunchedEffect(Unit) {
                    loadLookups(app, contactId, customers, products, error)
                }

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text("Save stopwatch entry") },
                            navigationIcon = {
                                TextButton(onClick = { finish() }) { Text("Cancel") }
                            },
                        )
                    },
                ) { padding ->
                    Column(
                        modifier = Modifier
                            .padding(padding)
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            "Timed ${formatClock(elapsedMs)}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The error line appears only while error holds a message; a null hides
                        // it.
                        error.value?.let { msg ->
                            Text(msg, color = MaterialTheme.colorScheme.error)
                        }
                        OutlinedTextField(
                            value = hours.value,
                            onValueChange = { hours.value = it },
                            label = { Text("Hours") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        // vendorId 0 means internal work; unless a customer has id 0, the lookup
                        // finds no match and the label falls back to the internal text.
                        val vendorLabel = customers.value.firstOrNull { it.id == vendorId.intValue }?.name ?: "— Internal —"
                        Text("Customer", style = MaterialTheme.typography.labelLarge)
                        OutlinedButton(
                            onClick = { customerMenu.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(vendorLabel) }
                        DropdownMenu(
                            expanded = customerMenu.value,
                            onDismissRequest = { customerMenu.value = false },
                        ) {
                            // Choosing internal also clears billable, so internal time is never
                            // left flagged as billable.
                            DropdownMenuItem(
                                text = { Text("— Internal —") },
                                onClick = {
                                    vendorId.intValue = 0
                                    billable.value = false
                                    customerMenu.value = false
                                },
                            )
                            // Picking any customer sets billable back to true, so a switch from
                            // internal to a customer defaults to billable.
                            customers.value.forEach { c ->
                                DropdownMenuItem(
                                    text = { Text(c.name) },
                                    onClick = {
                                        vendorId.intValue = c.id
                                        billable.value = true
                                        customerMenu.value = false
                                    },
                                )
                            }
                        }
                        // itemId 0 means no service; with no matching product the label shows the
                        // none text.
                        val productLabel = products.value.firstOrNull { it.id == itemId.intValue }?.name
                            ?: "— None —"
                        Text("Service", style = MaterialTheme.typography.labelLarge)
                        OutlinedButton(
                            onClick = { productMenu.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(productLabel) }
                        DropdownMenu(
                            expanded = productMenu.value,
                            onDismissRequest = { productMenu.value = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("— None —") },
                                onClick = {
                                    itemId.intValue = 0
                                    productMenu.value = false
                                },
                            )
                            products.value.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text(p.name) },
                                    onClick = {
                                        itemId.intValue = p.id
                                        productMenu.value = false
                                    },
                                )
                            }
                        }
                        OutlinedTextField(
                            value = notes.value,
                            onValueChange = { notes.value = it },
                            label = { Text("Notes") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The box shows checked only when billable is true and a customer is
                            // chosen, and is disabled for internal work. billable starts true
                            // while vendorId starts 0, so the box first shows unchecked even
                            // though the flag is set.
                            Checkbox(
                                checked = billable.value && vendorId.intValue > 0,
                                onCheckedChange = { billable.value = it },
                                enabled = vendorId.intValue > 0,
                            )
                            Text("Billable")
                        }
                        // The button is disabled while saving is true, which prevents a second
                        // save from being launched by repeated taps while one is running.
                        Button(
                            onClick = {
                                scope.launch {
                                    // The state holders themselves are passed, not their current
                                    // values, so saveEntry reads the form as it is when the
                                    // coroutine runs and can write back to saving and error.
                                    saveEntry(
                                        app = app,
                                        activity = this@WidgetStopTimerActivity,
                                        saving = saving,
                                        error = error,
                                        contactId = contactId,
                                        hours = hours,
                                        notes = notes,
                                        vendorId = vendorId,
                                        itemId = itemId,
                                        billable = billable,
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                        ) {
                            Text(if (saving.value) "Saving…" else "Save entry")
                        }
                    }
                }
            }
        }
    }

    /**
     * Both helpers are pure functions of a millisecond count, so they can be called without an
     * activity instance.
     */
    companion object {
        const val EXTRA_ELAPSED_MS = "elapsed_ms"

        /**
         * Converts milliseconds to whole minutes rounded up with a one-minute floor, then to hours
         * with two decimals. For example, 90,000 ms is 1.5 minutes, which ceils to 2, and 2 × 100
         * / 60 = 3.33 rounds to 3, giving 0.03; 2,700,000 ms is 45 minutes, giving 75 and so 0.75;
         * 0 ms is lifted to 1 minute and gives 0.02.
         */
        fun hoursFromElapsed(elapsedMs: Long): Double {
            val mins = elapsedMs / 60_000.0
            val rounded = ceil(mins).coerceAtLeast(1.0)
            return round(rounded * 100.0 / 60.0) / 100.0
        }

        fun formatClock(elapsedMs: Long): String {
            // Negative input is clamped to 0 and whole seconds are kept, dropping any leftover
            // milliseconds.
            val totalSec = TimeUnit.MILLISECONDS.toSeconds(elapsedMs.coerceAtLeast(0L))
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            // The hour field appears only when there is at least one hour. For example, 3,725,000
            // ms is 3,725 s and formats as 1:02:05, while 65,000 ms formats as 01:05.
            return if (h > 0) {
                String.format(Locale.US, "%d:%02d:%02d", h, m, s)
            } else {
                String.format(Locale.US, "%02d:%02d", m, s)
            }
        }
    }
}
