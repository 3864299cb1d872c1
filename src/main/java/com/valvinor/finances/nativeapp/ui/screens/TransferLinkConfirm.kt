/*
 * Confirm action for pairing a transfer: each call asks the API to link the transaction with the
 * chosen candidate, unless a link is already running.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TransferLinkConfirm(private val scope: CoroutineScope, private val linking: MutableState<Boolean>, private val container: AppContainer, private val txId: Int, private val info: BillLinkCandidateInfo, private val onDone: () -> Unit, private val error: MutableState<String?>) : () -> Unit {
         /**
          * The shared flag blocks repeat taps. It is cleared only on failure, along with the error
          * message, so the user can retry.
          */
         override fun invoke() { if (linking.value) return
             linking.value = true
             scope.launch {
                 try { container.api.linkTransfer(txId, info.id); onDone() } catch (e: Exception) { error.value = e.message; linking.value = false }
             } }
      }
