/*
 * Suspend callable wrapping loadBillLinkCandidates for one bill, holding the container, id and the
 * refreshing, error and candidates states so a refresh can be triggered with no arguments.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo

internal class BillLinkLoad(
    private val container: AppContainer,
    private val billId: Int,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val candidates: MutableState<List<BillLinkCandidateInfo>>,
) {
    suspend operator fun invoke() {
        loadBillLinkCandidates(container, billId, refreshing, error, candidates)
    }
}
