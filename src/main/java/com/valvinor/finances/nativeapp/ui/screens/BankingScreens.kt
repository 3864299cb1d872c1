/*
 * Compose screens for the banking overview, the account list and the category list, plus create
 * and edit forms for accounts and categories. Each screen keeps its state in remembered
 * MutableState holders, loads once from a LaunchedEffect and reloads through RefreshList's refresh
 * callback on a coroutine from rememberCoroutineScope. The loaders follow one sequence: set
 * refreshing, clear the error, fetch from container.api (or container.offline for accounts), store
 * the result, keep any exception message, and clear refreshing in finally. The forms raise a
 * saving or deleting flag before launching their helper, passing it that flag, the error holder
 * and onDone.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankingOverview
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.TxInfo
import com.valvinor.finances.nativeapp.ui.components.CategoryPickerField
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.GroupedCategoriesList
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.OfflineBanner
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.launch

// Banking overview, accounts and categories. The transaction screens are in TransactionScreens.kt.

/** Loads the overview into [overview] (bankingHubLoad); a failure keeps the last one beside the error. */
internal suspend fun bankingHubScreenLoad(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    overview: MutableState<BankingOverview?>,
) {
    refreshing.value = true
    // Cleared before the call so a successful reload removes a message left by an earlier failure.
    error.value = null
    try {
        overview.value = container.api.bankingOverview()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // In finally so refreshing goes back to false however the try ends, including an exception
        // or cancellation.
        refreshing.value = false
    }
}

/** Loads the categories into [items] (categoriesLoad). */
internal suspend fun categoriesScreenLoad(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<CategoryInfo>>,
) {
    refreshing.value = true
    error.value = null
    try {
        // Assigned only when the call returns, so after a failure the list shown before the
        // refresh stays beside the error.
        items.value = container.api.categories()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        refreshing.value = false
    }
}

/** One text field of a form, bound to [state]. */
@Composable
internal fun BankingField(label: String, state: MutableState<String>) {
    // Each keystroke writes straight back into state, so the form's save code reads the current
    // text from the same holder the caller created.
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** A transaction row: description, date · account · category (or status), signed amount. */
@Composable
internal fun BankingTxRow(t: TxInfo, onClick: () -> Unit) {
    // Blank parts are dropped before joining, so no empty separators appear, and the status shows
    // only when categoryName is null. Example: date D, blank account name, no category and status
    // pending give "D · pending". The amount is signed from t.type by Money.signed before
    // formatting.
    TwoLineRow(
        t.description,
        listOf(t.date, t.accountName, t.categoryName ?: t.status).filter { it.isNotBlank() }.joinToString(" · "),
        Money.format(Money.signed(t.amount, t.type)),
        onClick = onClick,
    )
}

@Composable
fun BankingScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val overview = remember { mutableStateOf<BankingOverview?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the overview loads once per entry into composition; later reloads come
    // only from the refresh callback.
    LaunchedEffect(Unit) { bankingHubLoad(container, refreshing, error, overview) }
    ScreenWithOptionalBack("Banking") {
        RefreshList(refreshing.value, { scope.launch { bankingHubLoad(container, refreshing, error, overview) } }) {
            item { ErrorText(error.value) }
            // Every row after the error line needs a loaded overview, so until the first success
            // only the error line is present.
            overview.value?.let { o ->
                item { MetricRow("Net worth", Money.format(o.netWorth), "${o.totalAccounts} accounts") }
                item { MetricRow("Assets", Money.format(o.totalAssets)) }
                item { MetricRow("Liabilities", Money.format(o.totalLiabilities)) }
                // The headline is income minus expenses; with income 3000 and expenses 2200 the
                // value formatted is 800.
                item { MetricRow("This month", Money.format(o.monthIncome - o.monthExpenses), "Income ${Money.format(o.monthIncome)} · Expenses ${Money.format(o.monthExpenses)}") }
                item { TextButton(onClick = { onNavigate("banking/transaction/create") }) { Text("Record transaction") } }
                item { SectionTitle("Recent transactions") }
                // Rows are keyed by transaction id, and keys in a lazy list must be unique, so
                // recent must not hold two transactions with one id.
                items(o.recent, key = { it.id }) { t -> BankingTxRow(t) { onNavigate("banking/tx/${t.id}") } }
            }
        }
    }
}

@Composable
fun AccountsScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    val fromCache = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // One local loader serves both the first load and refresh; container.offline returns the data
    // with a fromCache flag, which drives the offline banner.
    suspend fun load() {
        refreshing.value = true
        error.value = null
        try {
            val result = container.offline.accounts()
            accounts.value = result.data
            fromCache.value = result.fromCache
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            refreshing.value = false
        }
    }
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack("Accounts") {
        RefreshList(refreshing.value, { scope.launch { load() } }) {
            item { OfflineBanner(fromCache.value) }
            item { ErrorText(error.value) }
            item { Button(onClick = { onNavigate("banking/account/new") }) { Text("Add account") } }
            // listOfNotNull drops a missing institution or mask, and the mask gets a two-dot
            // prefix, so type checking, no institution and mask 1234 give "checking · ••1234".
            items(accounts.value, key = { it.id }) { a ->
                TwoLineRow(
                    a.name,
                    listOfNotNull(a.type, a.institution, a.mask?.let { "••$it" }).joinToString(" · "),
                    Money.format(a.balance),
                    onClick = { onNavigate("banking/account/${a.id}") },
                )
            }
        }
    }
}

/** Creates an account ([accountId] null) or edits and deletes one; [onDone] leaves the form. */
@Composable
fun AccountFormScreen(container: AppContainer, accountId: Int?, onDone: () -> Unit, onBack: (() -> Unit)?) {
    val name = remember { mutableStateOf("") }
    // New accounts start with type checking; the balance is kept as text in the field, not as a
    // number.
    val type = remember { mutableStateOf("checking") }
    val institution = remember { mutableStateOf("") }
    val balance = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on accountId; a new account fetches nothing. An edit scans the full account list, and
    // if no account matches, the fields keep their defaults without any error.
    LaunchedEffect(accountId) {
        if (accountId == null) return@LaunchedEffect
        try {
            container.api.accounts().firstOrNull { it.id == accountId }?.let {
                name.value = it.name
                type.value = it.type
                institution.value = it.institution.orEmpty()
                // toString gives the number's default text form, which the user then edits as
                // plain text.
                balance.value = it.balance.toString()
            }
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenWithOptionalBack(if (accountId == null) "New account" else "Edit account", onBack) {
        RefreshList(false, {}) {
            item { ErrorText(error.value) }
            item { BankingField("Name", name) }
            item { BankingField("Type", type) }
            item { BankingField("Institution", institution) }
            item { BankingField("Balance", balance) }
            item {
                // saving goes true before the launch, so the button disables at once and a second
                // tap cannot submit twice; nothing in this screen sets it back, so re-enabling
                // depends on the helper that receives it.
                Button(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // A null id creates with submitAccount, otherwise saveAccount updates;
                            // the two helpers take their arguments in different orders.
                            if (accountId == null) submitAccount(container, name, type, institution, balance, error, saving, onDone)
                            else saveAccount(container, accountId, onDone, name, type, institution, balance, error, saving)
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Save") }
            }
            // Delete appears only when editing an existing account.
            if (accountId != null) {
                item {
                    // deleting works like saving but disables only this button while the delete
                    // helper runs; Save stays enabled.
                    OutlinedButton(
                        onClick = {
                            deleting.value = true
                            scope.launch { deleteAccountAction(container, accountId, onDone, error, deleting) }
                        },
                        enabled = !deleting.value,
                    ) { Text("Delete account") }
                }
            }
        }
    }
}

@Composable
fun CategoriesScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    val items = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Loaded once on entry; the refresh callback reruns the same loader.
    LaunchedEffect(Unit) { categoriesLoad(container, refreshing, error, items) }
    ScreenWithOptionalBack("Categories") {
        RefreshList(refreshing.value, { scope.launch { categoriesLoad(container, refreshing, error, items) } }) {
            item { ErrorText(error.value) }
            item { Button(onClick = { onNavigate("banking/category/new") }) { Text("Add category") } }
            // The grouped list sits in a Column inside one lazy item, so it is laid out as a
            // single item, not as separate lazy rows.
            item { Column { GroupedCategoriesList(items.value) { onNavigate("banking/category/${it.id}") } } }
        }
    }
}

/** Creates a category (name, type, parent) when [categoryId] is null, else edits (name, type, colour) or deletes it. */
@Composable
fun CategoryFormScreen(container: AppContainer, categoryId: Int?, onDone: () -> Unit, onBack: (() -> Unit)?) {
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("expense") }
    val color = remember { mutableStateOf("") }
    val parentId = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs for a new category too, because the parent picker needs the full list; with a null
    // categoryId no id matches and the fields keep their defaults.
    LaunchedEffect(categoryId) {
        try {
            categories.value = container.api.categories()
            categories.value.firstOrNull { it.id == categoryId }?.let {
                name.value = it.name
                type.value = it.type
                color.value = it.color
                parentId.value = it.parentId
            }
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenWithOptionalBack(if (categoryId == null) "New category" else "Edit category", onBack) {
        RefreshList(false, {}) {
            item { ErrorText(error.value) }
            item { BankingField("Name", name) }
            item { BankingField("Type", type) }
            // A new category picks a parent and has no colour field; an existing one edits colour
            // but not parent.
            if (categoryId == null) {
                item { CategoryPickerField("Parent", categories.value, parentId.value, { parentId.value = it }) }
            } else {
                item { BankingField("Colour", color) }
            }
            item {
                Button(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // A null id creates with createCategorySave, which gets parentId but
                            // not colour; otherwise updateCategoryAction gets colour but not the
                            // loaded parentId.
                            if (categoryId == null) createCategorySave(container, onDone, name, type, parentId, error, saving)
                            else updateCategoryAction(container, categoryId, onDone, name, type, color, error, saving)
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Save") }
            }
            // Delete is offered only for an existing category, with its own deleting flag as in
            // the account form.
            if (categoryId != null) {
                item {
                    OutlinedButton(
                        onClick = {
                            deleting.value = true
                            scope.launch { deleteCategoryAction(container, categoryId, onDone, error, deleting) }
                        },
                        enabled = !deleting.value,
                    ) { Text("Delete category") }
                }
            }
        }
    }
}
