/*
 * Runs loadTransactionsPage with reset set to true. It passes on the container, the page size, and
 * every account, category, item, filter, total, error and loading-flag state it was built with.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.TxInfo

/**
 * Holds only references to the caller's states. A matching TransactionsLoadMoreAction built from
 * the same states writes into the same lists, total and flags.
 */
internal class TransactionsRefreshAction(
    private val container: AppContainer,
    private val pageSize: Int,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val accounts: MutableState<List<AccountInfo>>,
    private val categories: MutableState<List<CategoryInfo>>,
    private val items: MutableState<List<TxInfo>>,
    private val filterAccountId: MutableState<Int?>,
    private val total: MutableState<Int>
) {
    /**
     * Each call starts a new load with the current filter and list values, and no guard here stops
     * overlapping calls.
     */
    suspend fun execute() {
        // This differs from TransactionsLoadMoreAction only in reset, which is true here and false
        // there.
        loadTransactionsPage(
            container = container,
            pageSize = pageSize,
            refreshing = refreshing,
            loadingMore = loadingMore,
            error = error,
            accounts = accounts,
            categories = categories,
            items = items,
            filterAccountId = filterAccountId,
            total = total,
            reset = true
        )
    }
}
