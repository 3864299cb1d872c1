package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import kotlinx.coroutines.CoroutineScope

// Loads the candidate transactions for pairing a transfer.
internal class TransferLinkLoadTask(private val container: AppContainer, private val txId: Int, private val refreshing: MutableState<Boolean>, private val error: MutableState<String?>, private val candidates: MutableState<List<BillLinkCandidateInfo>>) : suspend (CoroutineScope) -> Unit {
      /**
       * The coroutine scope argument is unused; all loading happens in loadTransferCandidates.
       */
      override suspend operator fun invoke(p1: CoroutineScope): Unit = loadTransferCandidates(container, txId, refreshing, error, candidates)
   }
