/*
 * Shows the tax filings list for one screen: TaxesScreen creates the remembered state, loads
 * filings once through loadTaxes, and passes every state holder, the coroutine scope and the
 * callbacks to TaxesScreenContent. loadTaxes writes the fetched list, any error text and the
 * refreshing flag into the states the caller supplies.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxFilingInfo
import java.util.Calendar

// Federal form field keys paired with their display labels.
internal val federalFormFields: List<Pair<String, String>> = listOf(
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
    val items = remember { mutableStateOf<List<TaxFilingInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    // Defaults to the previous calendar year as text, so a current year of Y gives Y-1.
    val newYear = remember { mutableStateOf((Calendar.getInstance().get(Calendar.YEAR) - 1).toString()) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadTaxes(container, refreshing, error, items)
    }

    ScreenWithOptionalBack("Tax filings", onBack) {
        TaxesScreenContent(scope, container, onOpen, refreshing, error, items, message, newYear, creating)
    }
}

// Reloads the filings list, reporting failures through the error state.
internal suspend fun loadTaxes(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<TaxFilingInfo>>,
) {
    refreshing.value = true
    // Clearing the old error first means a reload that succeeds leaves no error text behind.
    error.value = null
    try {
        // On failure this assignment is skipped, so the previous list stays on screen.
        items.value = container.api.taxes()
    } catch (e: Exception) {
        // An exception without a message leaves error null.
        error.value = e.message
    } finally {
        // Runs after both success and failure, so the refreshing flag is always reset.
        refreshing.value = false
    }
}
