/*
 * Reloads the recurrence list by passing the refreshing flag, error and item states to
 * invoiceRecurrenceLoad, with no other logic here.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.RecurrenceInfo

internal suspend fun invoiceRecurrenceRefresh(container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, items: MutableState<List<RecurrenceInfo>>) {
    invoiceRecurrenceLoad(container, refreshing, error, items)
}
