/*
 * Shows the federal tax worksheet for one filing, plus a list-row button for a single form code.
 * The screen keeps its form and computed maps, status text and busy flags in remembered state,
 * loads data whenever filingId changes, and draws its body inside ScreenWithOptionalBack. The
 * button marks its code as in progress, then launches ensureAndOpenTaxReturn in a coroutine,
 * passing it the caller's shared state holders.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Button that opens the return for a form code, or adds it when it doesn't exist yet.
@Composable
internal fun LazyItemScope.taxDetailItem(
    code: String,
    scope: CoroutineScope,
    exists: Boolean,
    container: AppContainer,
    filingId: Int,
    onOpenReturn: (Int, String) -> Unit,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<TaxDetail?>,
    ensuring: MutableState<String?>,
    detailMessage: MutableState<String?>,
) {
    // The button is disabled only while ensuring holds this same code, so rows for other codes
    // stay clickable during an add.
    TextButton(
        modifier = Modifier.fillMaxWidth(),
        onClick = { handleOpenTaxDetailReturn(code, scope, exists, container, filingId, onOpenReturn, refreshing, error, detail, ensuring, detailMessage) },
        enabled = ensuring.value != code,
    ) {
        Text(
            when {
                // This branch is checked first, so the "Adding" label shows even when exists is
                // true.
                ensuring.value == code -> "Adding $code…"
                exists -> "Open $code worksheet"
                else -> "+ Add $code return"
            }
        )
    }
}

private fun handleOpenTaxDetailReturn(
    code: String,
    scope: CoroutineScope,
    exists: Boolean,
    container: AppContainer,
    filingId: Int,
    onOpenReturn: (Int, String) -> Unit,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<TaxDetail?>,
    ensuring: MutableState<String?>,
    detailMessage: MutableState<String?>,
) {
    // These are set before the launch so the button disables and relabels on the next
    // recomposition, before the coroutine runs. Clearing detailMessage drops the text from any
    // earlier attempt.
    ensuring.value = code
    detailMessage.value = null
    scope.launch {
        ensureAndOpenTaxReturn(exists, container, filingId, code, onOpenReturn, detailMessage, refreshing, error, detail, ensuring)
    }
}

@Composable
fun TaxFederalScreen(container: AppContainer, filingId: Int, onBack: (() -> Unit)? = null) {
    // These holders survive recomposition but reset when the screen leaves the composition.
    val form = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val computed = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on filingId, so a new filing cancels any running load and starts a fresh one.
    LaunchedEffect(filingId) { taxFederalInitialLoad(container, filingId, refreshing, error, form, computed) }
    ScreenWithOptionalBack("Federal worksheet", onBack) {
        taxFederalBody(scope, container, filingId, refreshing, error, form, computed, message, saving)
    }
}
