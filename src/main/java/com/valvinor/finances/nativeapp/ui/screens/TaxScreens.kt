package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxFilingInfo
import java.util.Calendar
import kotlinx.coroutines.launch

// Federal form field keys paired with their display labels.
private val federalFormFields: List<Pair<String, String>> = listOf(
    "filing_status" to "Filing status",
    "w2_wages" to "W-2 wages",
    "interest_income" to "Interest income",
    "ordinary_dividends" to "Ordinary dividends",
    "schedule_c_net" to "Schedule C net",
    "adjustments_total" to "Adjustments total",
    "use_standard_deduction" to "Use standard deduction (true/false)",
    "itemized_deductions" to "Itemized deductions",
    "federal_tax_withheld" to "Federal tax withheld",
    "estimated_tax_payments" to "Estimated tax payments",
)

@Composable
fun TaxesScreen(
    container: AppContainer,
    onOpen: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    var items by remember { mutableStateOf<List<TaxFilingInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Defaults to one less than the current calendar year by the device clock, so the create row
    // offers the most recently completed year.
    var newYear by remember { mutableStateOf((Calendar.getInstance().get(Calendar.YEAR) - 1).toString()) }
    val scope = rememberCoroutineScope()

    // Reloads the filings list, reporting failures through the error state.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            items = container.api.taxes()
        } catch (e: Exception) {
            // An exception without a message leaves error null, so that failure shows nothing.
            error = e.message
        } finally {
            refreshing = false
        }
    }

    // Keyed on Unit, so the list loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    ScreenWithOptionalBack("Tax filings", onBack) {
        val year = newYear.toIntOrNull()
        // The create row is hidden whenever newYear does not parse as an integer.
        if (year != null) {
            CreateYearRow(if (creating) "Creating…" else "Create $newYear filing", creating = creating, enabled = !creating) {
                scope.launch {
                    creating = true
                    error = null
                    message = null
                    try {
                        container.api.createTax(year)
                        // Refetches the whole list after creating. If only this call fails, the
                        // old items stay, the error shows, and no success message appears.
                        items = container.api.taxes()
                        message = "Created a $year filing."
                    } catch (e: Exception) {
                        error = e.message
                    } finally {
                        creating = false
                    }
                }
            }
        }
        resultCard(error, message)
    }
}
