/*
 * Wraps loadBillDetail as a suspend callable, binding the container, bill id and the refreshing,
 * error and bill states so callers can rerun the load with no arguments.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillInfo

internal class BillDetailLoad(
    private val container: AppContainer,
    private val billId: Int,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val bill: MutableState<BillInfo?>,
) {
    suspend operator fun invoke() {
        loadBillDetail(container, billId, refreshing, error, bill)
    }
}
