package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxDetail
import com.valvinor.finances.nativeapp.data.TaxFilingInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

// Key for tax filing list items.
internal fun taxFilingId(it: TaxFilingInfo): Any = it.id

@Composable
fun TaxDetailScreen(
  container: AppContainer,
  filingId: Int,
  onOpenFederal: (Int) -> Unit = {},
  onOpenReturn: (Int, String) -> Unit = { _, _ -> },
  onBack: (() -> Unit)? = null,
) {
  val detail = remember { mutableStateOf<TaxDetail?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  val message = remember { mutableStateOf<String?>(null) }
  val refreshing = remember { mutableStateOf(false) }
  val ensuring = remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val stateCodes = listOf("MA", "CA", "NY", "TX")
  // Keyed on filingId, so a new id cancels any running load and starts a fresh one.
  LaunchedEffect(filingId) { taxDetailInitialLoad(container, filingId, refreshing, error, detail) }
  // Falls back until a detail has loaded.
  val title = detail.value?.filing?.let { "Tax ${it.taxYear}" } ?: "Tax filing"
  ScreenWithOptionalBack(title, onBack) {
    TaxDetailScreenContent(scope, container, filingId, onOpenFederal, onOpenReturn, refreshing, error, detail, message, stateCodes, ensuring)
  }
}

// Fetches the filing detail; failures are shown as the error message.
internal suspend fun loadTaxDetail(
  container: AppContainer,
  filingId: Int,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  detail: MutableState<TaxDetail?>,
) {
  refreshing.value = true
  // Cleared first so an earlier failure's message does not linger while retrying.
  error.value = null
  try {
    // On failure this is not reached, so the previously loaded detail stays visible beside the
    // error.
    detail.value = container.api.taxDetail(filingId)
  } catch (e: CancellationException) {
    // A cancelled load was replaced by a newer one (or left with the screen), which owns the states.
    throw e
  } catch (e: Exception) {
    error.value = e.message
  } finally {
    // Runs on failure too, so refreshing never stays true; a cancelled load leaves it to the newer one.
    if (currentCoroutineContext().isActive) refreshing.value = false
  }
}
