package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer

/**
 * Tax return worksheet for one jurisdiction of a filing.
 */
@Composable
fun TaxReturnScreen(
    container: AppContainer,
    filingId: Int,
    jurisdictionCode: String,
    onBack: (() -> Unit)? = null,
) {
    // Uppercasing makes "us" and "US" the same effect key and the same title, so a change in case
    // alone does not reload.
    val code = jurisdictionCode.uppercase()
    val form = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val computed = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on both values, so the worksheet reloads whenever either one changes. A new key
    // cancels the load still running for the old one.
    LaunchedEffect(filingId, code) {
        taxReturnLoad(code, container, filingId, refreshing, error, form, computed)
    }

    return ScreenWithOptionalBack("$code worksheet", onBack) {
        TaxReturnContent(scope, code, container, filingId, refreshing, error, form, computed, message, saving)
    }
}
