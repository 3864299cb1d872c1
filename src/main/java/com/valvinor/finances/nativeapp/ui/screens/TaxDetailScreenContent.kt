/*
 * Renders a tax filing's detail screen: a status row, optional notes, one row per modeled return
 * with a worksheet button, and one row per state code with controls to create or link that state's
 * return and save a residency percentage. TaxDetailScreen keeps its own state, loads the detail
 * through container.api.taxDetail when it first runs and on refresh, and lays the list out inline.
 * TaxDetailScreenContent draws the same list from states passed in by its caller, and hands
 * refresh and the state-row controls to loadTaxDetail and taxDetailItem. In TaxDetailScreen, the
 * shared ensuring value holds the code whose request is in flight, and every state-row button
 * stays disabled until that request ends.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the tax filing screen: status, the modeled returns and one row per state code. The
// states are TaxDetailScreen's; it loads the detail.
@Composable
internal fun TaxDetailScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    filingId: Int,
    onOpenFederal: (Int) -> Unit,
    onOpenReturn: (Int, String) -> Unit,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    detailState: MutableState<TaxDetail?>,
    messageState: MutableState<String?>,
    supportedStateCodes: List<String>,
    ensuringState: MutableState<String?>,
) {
    // Reading the states through delegates inside composition subscribes this function, so any
    // write to them by the loader or the state-row controls recomposes the list.
    val refreshing by refreshingState
    val error by errorState
    val detail by detailState
    val message by messageState

    // Union of the modeled state return codes (uppercased) and the supported state codes,
    // deduplicated and sorted. For example, modeled "ny" plus supported CA and NY gives CA, NY, so a
    // modeled code outside the supported list still gets a row. The federal return has its own row.
    val stateCodes = remember(detail?.returns) {
        (detail?.returns.orEmpty().map { it.jurisdictionCode.uppercase() }.filter { it != "FEDERAL" } +
            supportedStateCodes)
            .distinct()
            .sorted()
    }

            // Refresh launches loadTaxDetail in the caller's scope and hands it the refreshing,
            // error and detail states to update, so the list only reflects what that call writes
            // back.
            RefreshList(
                refreshing = refreshing,
                onRefresh = {
                    scope.launch { loadTaxDetail(container, filingId, refreshingState, errorState, detailState) }
                },
            ) {
                // Always added, even when error is null.
                item { ErrorText(error) }
                // The double-bang is needed because a delegated property cannot be smart-cast
                // after the null check, even though the check just passed.
                if (message != null) {
                    item { Text(message!!) }
                }
        // Until a detail has loaded, the list holds only the error item and any message; every row
        // below needs the loaded filing.
        detail?.let { filing ->
            item {
                // listOfNotNull drops a missing status or scope before joining, so status "filed"
                // with a null scope shows just "filed", and both present show "filed · joint".
                TwoLineRow(
                    primary = "Status",
                    secondary = listOfNotNull(filing.filing.status, filing.filing.filingScope)
                        .joinToString(" · "),
                    trailing = "",
                )
            }
            // Notes get their own padded item only when the filing has any.
            filing.filing.notes?.let { item { Text(it, modifier = Modifier.padding(vertical = 4.dp)) } }
            item {
                Text(
                    text = "Returns, state filings, and supporting forms",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The header above still shows when nothing is modeled, followed by this placeholder
            // instead of return rows.
            if (filing.returns.isEmpty()) {
                item { Text("No tax returns have been modeled for this filing yet.") }
            }
            // Each modeled return, federal included, gets a row and a worksheet button.
            for (returnInfo in filing.returns) {
                item {
                    // A blank display name falls back to the raw jurisdiction code as the row
                    // title.
                    val kind = returnInfo.displayName.ifBlank { returnInfo.jurisdictionCode }
                    TwoLineRow(
                        primary = kind,
                        secondary = listOfNotNull(returnInfo.status, returnInfo.implementation).joinToString(" · "),
                        trailing = "",
                    )
                    // Uppercasing makes "federal" in any case go to onOpenFederal, while other
                    // codes reach onOpenReturn uppercased; the label lowercases again, so "Ny"
                    // reads "Open ny worksheet".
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
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The modeled flag compares without case, so a return stored as "ny" marks the NY row
            // as modeled.
            for (code in stateCodes) {
                val modeled = filing.returns.any { it.jurisdictionCode.equals(code, ignoreCase = true) }
                item {
                    TwoLineRow(
                        primary = code,
                        secondary = if (modeled) "Modeled return exists" else "No modeled return yet",
                        trailing = "",
                    )
                    // Opens the return, creating it first when it is not modeled yet.
                    taxDetailItem(code, scope, modeled, container, filingId, onOpenReturn, refreshingState, errorState, detailState, ensuringState, messageState)
                }
            }
        }
            }
}

/**
 * Stateful screen that owns its loading, message and residency state per filingId and renders the
 * filing list itself, with state rows that create or link a return and save a residency
 * percentage.
 */
@Composable
fun TaxDetailScreen(
    container: AppContainer,
    filingId: Int,
    onClose: () -> Unit,
    onOpenFederal: (Int) -> Unit,
    onOpenReturn: (Int, String) -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keying rememberSaveable by filingId resets these values when a different filing is shown,
    // while keeping them across configuration changes.
    var refreshing by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf(false) }
    var error by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf("") }
    // The loaded detail is only remembered, not saved, so after recreation it starts as null and
    // the LaunchedEffect below loads it again.
    var detail by remember(filingId) { androidx.compose.runtime.mutableStateOf<TaxDetail?>(null) }
    var message by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var ensuring by rememberSaveable(filingId) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // The residency percentage typed in each state row, by state code.
    var residency by remember(filingId) { androidx.compose.runtime.mutableStateOf(mapOf<String, String>()) }

    // Runs once per filingId; a change of filing cancels any load still running and starts a new
    // one.
    LaunchedEffect(filingId) {
        refreshing = true
        // Clearing the error before the call hides a stale failure while the new request is
        // pending.
        error = ""
        runCatching { container.api.taxDetail(filingId) }
            .onSuccess { result ->
                detail = result
                error = ""
            }
            .onFailure { failure ->
                error = failure.message ?: "Could not load the filing."
            }
        // Reached after either outcome, so the refreshing flag drops whether the load succeeded or
        // failed.
        refreshing = false
    }

    // Union of the modeled state return codes (uppercased) and the supported state codes,
    // deduplicated and sorted. For example, modeled "ny" plus supported CA and NY gives CA, NY, so a
    // modeled code outside the supported list still gets a row. The federal return has its own row.
    val stateCodes = remember(detail?.returns) {
        (detail?.returns.orEmpty().map { it.jurisdictionCode.uppercase() }.filter { it != "FEDERAL" } +
            listOf("MA", "CA", "NY", "TX"))
            .distinct()
            .sorted()
    }

    // The title switches from the generic text to the tax year once the filing has loaded.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(detail?.filing?.let { "Tax ${it.taxYear}" } ?: "Tax filing") }, navigationIcon = { TextButton(onClick = onClose) { Text("Close") } })
        },
    ) { _ ->
            RefreshList(
                refreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // Refresh repeats the initial load step for step: mark refreshing, clear
                        // the error, fetch, then store the result or the failure message.
                        refreshing = true
                        error = ""
                        runCatching { container.api.taxDetail(filingId) }
                            .onSuccess { result ->
                                detail = result
                                error = ""
                            }
                            .onFailure { failure -> error = failure.message ?: "Could not load the filing." }
                        // Reset after both outcomes so the list stops showing the refresh in
                        // progress.
                        refreshing = false
                    }
                },
            ) {
                // Added on every pass, whether or not the error text is empty.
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
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (filing.returns.isEmpty()) {
                item { Text("No tax returns have been modeled for this filing yet.") }
            }
            for (returnInfo in filing.returns) {
                item {
                    val kind = returnInfo.displayName.ifBlank { returnInfo.jurisdictionCode }
                    TwoLineRow(
                        primary = kind,
                        secondary = listOfNotNull(returnInfo.status, returnInfo.implementation).joinToString(" · "),
                        trailing = "",
                    )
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
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            for (code in stateCodes) {
                val modeled = filing.returns.any { it.jurisdictionCode.equals(code, ignoreCase = true) }
                item {
                    TwoLineRow(
                        primary = code,
                        secondary = if (modeled) "Modeled return exists" else "No modeled return yet",
                        trailing = "",
                    )
                    // Calls ensureTaxReturn even when the row is already modeled, and navigates
                    // only after it succeeds, so opening a state worksheet always goes through
                    // that call first.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Setting ensuring to this code disables every state-row button
                                // until the request finishes, and clearing the message drops any
                                // earlier result.
                                ensuring = code
                                message = null
                                runCatching {
                                    container.api.ensureTaxReturn(filingId, code)
                                }.onSuccess { result ->
                                    message = "$code return is linked."
                                    // Navigation happens inside the success branch, so a failed
                                    // request leaves the user on this screen with the failure
                                    // message.
                                    onOpenReturn(filingId, code)
                                }.onFailure { failure ->
                                    message = failure.message ?: "Could not create the $code filing."
                                }
                                // Cleared after both outcomes, which re-enables the state-row
                                // buttons.
                                ensuring = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ensuring == null,
                    ) {
                        // The in-flight check comes first, so the row being requested shows
                        // "Creating..." even when it is already modeled.
                        Text(
                            when {
                                ensuring == code -> "Creating..."
                                modeled -> "Open $code worksheet"
                                else -> "Create / link $code return"
                            },
                        )
                    }
                    // Stores the raw text per state code. Each edit builds a new map, and that
                    // replacement is what triggers recomposition.
                    OutlinedTextField(
                        value = residency[code].orEmpty(),
                        onValueChange = { residency = residency + (code to it) },
                        label = { Text("$code residency %") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only when the text parses as a number and no request is running.
                    // "50" sends 50.0, while "50%" or an empty field keeps the button disabled.
                    TextButton(
                        onClick = {
                            scope.launch {
                                ensuring = code
                                message = null
                                runCatching {
                                    // The percentage goes under residency_percent as the parsed
                                    // Double, reading the map again when the coroutine runs.
                                    container.api.saveTaxReturn(
                                        filingId = filingId,
                                        code = code,
                                        payload = mapOf("residency_percent" to residency[code]?.toDoubleOrNull()),
                                    )
                                }.onSuccess {
                                    message = "$code residency percentage saved on the resident profile."
                                }.onFailure { failure ->
                                    message = failure.message ?: "Could not save $code residency percentage."
                                }
                                // Cleared after both outcomes, whether the save succeeded or
                                // failed, so other rows can send requests again.
                                ensuring = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ensuring == null && residency[code]?.toDoubleOrNull() != null,
                    ) {
                        Text("Save $code residency % on resident profile")
                    }
                }
            }
        }
            }
    }
}
