package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxDetail
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.launch

@Composable
fun TaxDetailScreen(
    container: AppContainer,
    filingId: Int,
    onClose: () -> Unit,
    onOpenFederal: (Int) -> Unit,
    onOpenReturn: (Int, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var refreshing by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf(false) }
    var error by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf("") }
    // Only this value uses plain remember, so it is not restored after the activity is recreated.
    // The other state values are restored and reset when filingId changes; the effect below
    // reloads detail for each new filingId.
    var detail by remember(filingId) { androidx.compose.runtime.mutableStateOf<TaxDetail?>(null) }
    var message by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var ensuring by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf<String?>(null) }

    LaunchedEffect(filingId) {
        refreshing = true
        error = ""
        // runCatching turns a thrown failure into error text, so refreshing is cleared on both
        // success and failure.
        runCatching { refreshTaxDetail(container, filingId) }
            .onSuccess { result ->
                detail = result.detail
                // A successful result can still carry an error string, which is shown alongside
                // the loaded detail.
                error = result.error
            }
            .onFailure { failure ->
                error = failure.message ?: "Could not load the filing."
            }
        refreshing = false
    }

    // Union of the modeled return codes (uppercased) and the supported state codes, deduplicated
    // and sorted. For example, modeled "ny" plus supported CA and NY gives CA, NY, so a modeled
    // code outside the supported list still gets a row.
    val stateCodes = remember(detail?.returns) {
        (detail?.returns.orEmpty().map { it.jurisdictionCode.uppercase() } +
            com.valvinor.finances.nativeapp.data.TaxFilingsRepository.SUPPORTED_STATE_CODES)
            .distinct()
            .sorted()
    }

    Scaffold(
        topBar = {
            NativeTopBar(title = detail?.filing?.taxYearLabel ?: "Tax filing", onClose = onClose)
        },
    ) { _ ->
            RefreshList(
                refreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // Same steps as the initial load. Keep the two in sync.
                        refreshing = true
                        error = ""
                        runCatching { refreshTaxDetail(container, filingId) }
                            .onSuccess { result ->
                                detail = result.detail
                                error = result.error
                            }
                            .onFailure { failure -> error = failure.message ?: "Could not load the filing." }
                        refreshing = false
                    }
                },
            ) {
                // Always added, even when error is empty.
                item { ErrorText(error) }
                if (message != null) {
                    item { Text(message!!) }
                }
        detail?.let { filing ->
            item {
                TwoLineRow(
                    primary = "Status",
                    secondary = listOfNotNull(filing.filing.status, filing.filing.filingScope)
                        .joinToString(" · "),
                    trailing = "",
                )
            }
            filing.filing.notes?.let { item { Text(it, modifier = Modifier.padding(vertical = 4.dp)) } }
            item {
                Text(
                    text = "Returns, state filings, and supporting forms",
                    style = com.valvinor.finances.nativeapp.ui.theme.NativeTypography.sectionHeading,
                )
            }
            if (filing.returns.isEmpty()) {
                item { Text("No tax returns have been modeled for this filing yet.") }
            }
            for (returnInfo in filing.returns) {
                item {
                    // A blank display name falls back to the jurisdiction code.
                    val kind = returnInfo.displayName.ifBlank { returnInfo.jurisdictionCode }
                    TwoLineRow(
                        primary = kind,
                        secondary = listOfNotNull(returnInfo.status, returnInfo.implementation).joinToString(" · "),
                        trailing = "",
                    )
                    // Uppercased so "federal" in any case routes to the federal worksheet. The
                    // button label shows it lowercased.
                    val code = returnInfo.jurisdictionCode.uppercase()
                    TextButton(
                        onClick = {
                            if (code == "FEDERAL") onOpenFederal(filingId)
                            else onOpenReturn(filingId, code)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open ${code.lowercase()} worksheet")
                    }
                }
            }
            item {
                Text(
                    text = "Other filings can also be opened from Filings & Forms.",
                    style = com.valvinor.finances.nativeapp.ui.theme.NativeTypography.caption,
                    color = com.valvinor.finances.nativeapp.ui.theme.NativeTypography.tertiary,
                )
            }
            for (code in stateCodes) {
                // Compared ignoring case because the codes in stateCodes were uppercased.
                val modeled = filing.returns.any { it.jurisdictionCode.equals(code, ignoreCase = true) }
                item {
                    TwoLineRow(
                        primary = code,
                        secondary = if (modeled) "Modeled return exists" else "No modeled return yet",
                        trailing = "",
                    )
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Both buttons in every state row share this flag, so while one
                                // call runs every state button is disabled.
                                ensuring = code
                                message = null
                                runCatching {
                                    container.taxFilings.ensureStateReturn(filing.filing, code)
                                }.onSuccess { result ->
                                    message = result.warning ?: "$code return is linked${if (result.created) " (created)" else ""}."
                                    // Navigation only happens after a successful ensure. The
                                    // message is set before leaving.
                                    onOpenReturn(filingId, code)
                                }.onFailure { failure ->
                                    message = failure.message ?: "Could not create the $code filing."
                                }
                                // Cleared after both outcomes. A failure is caught above, so the
                                // buttons are re-enabled either way.
                                ensuring = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ensuring == null,
                    ) {
                        Text(
                            when {
                                // Both the ensure and the residency action set ensuring to this
                                // code, so "Creating..." shows during either one.
                                ensuring == code -> "Creating..."
                                modeled -> "Open $code worksheet"
                                else -> "Create / link $code return"
                            },
                        )
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                ensuring = code
                                message = null
                                runCatching {
                                    container.taxFilings.updateStateResidencyPercent(
                                        userId = com.valvinor.finances.nativeapp.data.AuthManager.currentUserId.orEmpty(),
                                        stateCode = code,
                                        residencyPercent = null,
                                    )
                                }.onSuccess {
                                    message = "$code residency percentage saved on the resident profile."
                                }.onFailure { failure ->
                                    message = failure.message ?: "Could not save $code residency percentage."
                                }
                                ensuring = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ensuring == null,
                    ) {
                        Text("Save $code residency % on resident profile")
                    }
                }
            }
        }
            }
    }
}
