/*
 * Lists, creates and edits bank transactions. The list pages through the server 25 items at a
 * time, using an optional account filter. The refresh and load-more actions share one set of state
 * holders and call loadTransactionsPage, which either resets or appends. The create and detail
 * screens keep their form fields in holders that load, save, unlink and delete helpers read and
 * write. AccountPicker and TypeToggle are shared by these screens.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.TxInfo
import com.valvinor.finances.nativeapp.ui.components.CategoryPickerField
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * One page of transactions (TransactionsRefreshAction / TransactionsLoadMoreAction). [reset] reloads
 * the accounts and categories and starts again at the first page; otherwise the next page, from
 * the number of items already shown, is appended. [total] is the count of the filter.
 */
internal suspend fun loadTransactionsPage(
    container: AppContainer,
    pageSize: Int,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    accounts: MutableState<List<AccountInfo>>,
    categories: MutableState<List<CategoryInfo>>,
    items: MutableState<List<TxInfo>>,
    filterAccountId: MutableState<Int?>,
    total: MutableState<Int>,
    reset: Boolean,
) {
    // Only one of the two flags is raised, but finally clears both, so neither can stay on after a
    // failure.
    if (reset) refreshing.value = true else loadingMore.value = true
    error.value = null
    try {
        if (reset) {
            // Accounts and categories reload only on reset, so Load more doesn't refetch them.
            accounts.value = container.api.accounts()
            categories.value = container.api.categories()
        }
        // The offset is the number of items already shown. With 25 shown and a page size of 25,
        // the next request starts at 25; a reset always starts at 0.
        val (page, count) = container.api.transactions(pageSize, if (reset) 0 else items.value.size, filterAccountId.value)
        // A reset replaces the list; otherwise the page is appended after the items already shown.
        items.value = if (reset) page else items.value + page
        // The total is overwritten on each page, so the Load more check uses the server's latest
        // count.
        total.value = count
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        refreshing.value = false
        loadingMore.value = false
    }
}

/** An account menu: [selected] null is [noneLabel]. */
@Composable
private fun AccountPicker(accounts: List<AccountInfo>, selected: MutableState<Int?>, noneLabel: String?) {
    // Whether the menu is open is kept apart from the selection, and each item closes it after
    // writing its choice.
    val open = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open.value = true }) {
            // The label uses the matching account's name, then noneLabel, then "Select account". A
            // selected id that is missing from the list shows noneLabel.
            Text("Account: " + (accounts.firstOrNull { it.id == selected.value }?.name ?: noneLabel ?: "Select account"))
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // The none row exists only when noneLabel is given; CreateTransactionScreen passes
            // null, so the account there cannot be cleared.
            if (noneLabel != null) DropdownMenuItem(text = { Text(noneLabel) }, onClick = { selected.value = null; open.value = false })
            accounts.forEach { a ->
                DropdownMenuItem(text = { Text(a.name) }, onClick = { selected.value = a.id; open.value = false })
            }
        }
    }
}

/**
 * Owns the list state and builds the refresh and load-more actions over the same holders.
 */
@Composable
fun TransactionsScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val items = remember { mutableStateOf<List<TxInfo>>(emptyList()) }
    val filterAccountId = remember { mutableStateOf<Int?>(null) }
    val total = remember { mutableStateOf(0) }
    // remember has no keys, so both actions are built once and keep these holders and the page
    // size of 25 for the life of the screen.
    val refresh = remember { TransactionsRefreshAction(container, 25, refreshing, loadingMore, error, accounts, categories, items, filterAccountId, total) }
    val loadMore = remember { TransactionsLoadMoreAction(container, 25, refreshing, loadingMore, error, accounts, categories, items, filterAccountId, total) }
    val scope = rememberCoroutineScope()
    // Runs on entry and again whenever the account filter changes.
    LaunchedEffect(filterAccountId.value) { refresh.execute() }
    ScreenWithOptionalBack("Transactions") {
        RefreshList(refreshing.value, { scope.launch { refresh.execute() } }) {
            item { ErrorText(error.value) }
            item { AccountPicker(accounts.value, filterAccountId, "All accounts") }
            item { Button(onClick = { onNavigate("banking/transaction/create") }) { Text("Add transaction") } }
            // Unlike the time list, this text is hidden while an error is shown.
            if (items.value.isEmpty() && !refreshing.value && error.value == null) item { EmptyText("No transactions") }
            // Keys are transaction ids and must be unique within the list; tapping a row opens
            // that transaction's detail route.
            items(items.value, key = { it.id }) { t -> BankingTxRow(t) { onNavigate("banking/tx/${t.id}") } }
            // The button stays while fewer items are shown than the total. With 50 of 60 it shows;
            // after a page that brings the count to 60, it disappears.
            if (items.value.size < total.value) {
                item {
                    // Disabled while a page is loading, so a second tap can't request the same
                    // offset twice.
                    TextButton(onClick = { scope.launch { loadMore.execute() } }, enabled = !loadingMore.value) {
                        Text(if (loadingMore.value) "Loading…" else "Load more")
                    }
                }
            }
        }
    }
}

/** Records a transaction; [onDone] gets the new transaction's id. */
@Composable
fun CreateTransactionScreen(container: AppContainer, onDone: (Int) -> Unit, onBack: (() -> Unit)?) {
    val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    val accountId = remember { mutableStateOf<Int?>(null) }
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val description = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("debit") }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val categoryId = remember { mutableStateOf<Int?>(null) }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        try {
            accounts.value = container.api.accounts()
            // The first account is preselected; with no accounts the id stays null and Save
            // reports it.
            accountId.value = accounts.value.firstOrNull()?.id
            // Categories load after accounts, so a failure loading accounts leaves the category
            // picker empty.
            categories.value = container.api.categories()
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenWithOptionalBack("New transaction", onBack) {
        RefreshList(false, {}) {
            item { ErrorText(error.value) }
            item { AccountPicker(accounts.value, accountId, null) }
            item { BankingField("Description", description) }
            item { BankingField("Amount", amount) }
            item { TypeToggle(type) }
            item { BankingField("Date", date) }
            item { CategoryPickerField("Category", categories.value, categoryId.value, { categoryId.value = it }) }
            item { BankingField("Notes", notes) }
            item {
                Button(
                    onClick = {
                        val aid = accountId.value
                        if (aid == null) {
                            // Checked before anything is launched, so no request is made without
                            // an account.
                            error.value = "Select an account first."
                        } else {
                            // The flag is raised before launch, so the button disables at once
                            // rather than after the coroutine starts.
                            saving.value = true
                            error.value = null
                            // The holders go to createTransactionSubmit, which reads the fields as
                            // they stand when it runs.
                            scope.launch { createTransactionSubmit(container, aid, onDone, description, amount, type, date, categoryId, notes, error, saving) }
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Save") }
            }
        }
    }
}

/** Switches the transaction type between debit and credit. */
@Composable
private fun TypeToggle(type: MutableState<String>) {
    // Any value other than "debit" toggles to "debit".
    TextButton(onClick = { type.value = if (type.value == "debit") "credit" else "debit" }) { Text("Type: ${type.value}") }
}

/** Shows and edits one transaction; links or unlinks it as a transfer; deletes it. */
@Composable
fun TransactionDetailScreen(container: AppContainer, txId: Int, onNavigate: (String) -> Unit, onBack: (() -> Unit)?) {
    val tx = remember { mutableStateOf<TxInfo?>(null) }
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val description = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val date = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("debit") }
    val selectedCategoryId = remember { mutableStateOf<Int?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on txId, so a different transaction rebuilds the save and unlink actions with the new
    // id.
    val save = remember(txId) { SaveTransactionAction(container, txId, selectedCategoryId, notes, description, date, amount, type, tx, message, error, saving) }
    val unlink = remember(txId) { UnlinkTransferAction(container, txId, message, refreshing, error, tx, categories, description, notes, date, amount, type, selectedCategoryId) }
    // The load fills the transaction and every form field, so a refresh discards unsaved edits.
    suspend fun load() = transactionDetailLoad(container, txId, refreshing, error, tx, categories, description, notes, date, amount, type, selectedCategoryId)
    // Runs again when txId changes.
    LaunchedEffect(txId) { load() }
    ScreenWithOptionalBack("Transaction", onBack) {
        RefreshList(refreshing.value, { scope.launch { load() } }) {
            item { ErrorText(error.value) }
            // The message shows above the fields whenever the save or unlink actions, which hold
            // it, set one.
            message.value?.let { item { Text(it) } }
            tx.value?.let { t ->
                item { Text(listOf(t.accountName, t.status, if (t.isTransfer) "Transfer" else "").filter { it.isNotBlank() }.joinToString(" · ")) }
                item { BankingField("Description", description) }
                item { BankingField("Amount", amount) }
                item { TypeToggle(type) }
                item { BankingField("Date", date) }
                item { CategoryPickerField("Category", categories.value, selectedCategoryId.value, { selectedCategoryId.value = it }) }
                item { BankingField("Notes", notes) }
                item {
                    // Error and message are cleared before the save starts, so only that save's
                    // outcome is shown.
                    Button(
                        onClick = {
                            saving.value = true
                            error.value = null
                            message.value = null
                            scope.launch { save.execute() }
                        },
                        enabled = !saving.value,
                    ) { Text("Save") }
                }
                item {
                    // The button follows the loaded isTransfer flag, which changes only when the
                    // transaction is loaded again.
                    if (t.isTransfer) {
                        OutlinedButton(onClick = { scope.launch { unlink.execute() } }) { Text("Unlink transfer") }
                    } else {
                        // Linking happens on its own screen, chosen by this transaction's id in
                        // the route.
                        OutlinedButton(onClick = { onNavigate("banking/tx/$txId/transfer-link") }) { Text("Link transfer") }
                    }
                }
                // The delete helper gets onBack and the error holder.
                item { OutlinedButton(onClick = { scope.launch { transactionDetailDelete(container, txId, onBack, error) } }) { Text("Delete transaction") } }
            }
        }
    }
}
