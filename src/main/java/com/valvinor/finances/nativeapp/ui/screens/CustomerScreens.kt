/*
 * Holds the customer section's screens: an overview with open-invoice figures and links to the
 * other tabs, one generic refreshable list used for both customers and products, and create/edit
 * forms for customers and products. Every screen keeps its data in remembered MutableState and
 * loads it in a LaunchedEffect. The edit forms fill an existing record by fetching the whole
 * customer or product list and matching the id. Save and delete work is launched in the
 * composition's coroutine scope, and the form's state holders are handed to functions defined
 * outside this file, which receive the error and saving holders.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.DashboardSnapshot
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.SectionNav
import com.valvinor.finances.nativeapp.ui.components.CategoryPickerField
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SearchablePickerDialog
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.launch

/** The section's overview: the dashboard's open-invoice figures and links to the section's tabs. */
@Composable
fun CustomerOverviewScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    // Stays null until the first load succeeds; while it is null the metric row is left out of the
    // list.
    var dashboard by remember { mutableStateOf<DashboardSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once on entry and never again, because the list below has no working refresh.
    LaunchedEffect(Unit) {
        try {
            // Reads through container.offline rather than container.api like the other screens
            // here, and keeps only the result's data.
            dashboard = container.offline.dashboard().data
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        }
    }
    ScreenWithOptionalBack("Customer") {
        // The refreshing flag is fixed at false and the callback does nothing, so a pull never
        // reloads the dashboard.
        RefreshList(false, {}) {
            item { ErrorText(error) }
            dashboard?.let { d ->
                item { MetricRow("Open invoices", d.openInvoiceCount.toString(), Money.format(d.openInvoiceTotal)) }
            }
            // drop(1) leaves out the first entry of SectionNav.customer. With one entry or none,
            // no links are shown.
            items(SectionNav.customer.drop(1)) { tab ->
                TextButton(onClick = { onNavigate(tab.route) }, modifier = Modifier.fillMaxWidth()) { Text(tab.label) }
            }
        }
    }
}

/** The entity's customers; a row opens the customer's form. */
@Composable
fun CustomersScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    // The subtitle joins only the non-null values. For example, a company "North" and city "Oslo"
    // with no email give "North · Oslo", and all three null give an empty subtitle.
    CustomerListScreen("Customers", "New customer", { container.api.customers() }, { onNavigate("customer/customer/new") }) { c ->
        TwoLineRow(c.name, listOfNotNull(c.companyName, c.email, c.city).joinToString(" · "), onClick = { onNavigate("customer/customer/${c.id}") })
    }
}

/** The product catalogue; a row opens the product's form. */
@Composable
fun ProductsScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    // A product with sku "A1" that is inactive and taxable gets the subtitle "A1 · inactive ·
    // taxable". The formatted unit price is passed as a third value.
    CustomerListScreen("Products", "New product", { container.api.products() }, { onNavigate("customer/product/new") }) { p ->
        TwoLineRow(
            p.name,
            listOfNotNull(p.sku, "inactive".takeIf { !p.isActive }, "taxable".takeIf { p.taxable }).joinToString(" · "),
            Money.format(p.unitPrice),
            onClick = { onNavigate("customer/product/${p.id}") },
        )
    }
}

/** A refreshable list with a create button above its rows. */
@Composable
private fun <T> CustomerListScreen(
    title: String,
    createLabel: String,
    fetch: suspend () -> List<T>,
    onCreate: () -> Unit,
    row: @Composable (T) -> Unit,
) {
    // Each caller of this screen gets its own items, error and refreshing state, so the customer
    // and product lists never share data.
    var items by remember { mutableStateOf<List<T>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sets refreshing and clears the old error before fetching. The items are replaced only on
    // success, so after a failure the previous rows stay under the message, or under "Failed to
    // load" when the exception has no message.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            items = fetch()
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        } finally {
            refreshing = false
        }
    }
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack(title) {
        // The refresh is launched in the composition's scope, so it is cancelled when the screen
        // leaves composition.
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            item { TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text(createLabel) } }
            // Shown only once a load has finished without error, so an empty list during a load or
            // after a failure never reads as "nothing here".
            if (items.isEmpty() && error == null && !refreshing) item { EmptyText("Nothing here yet.") }
            // Rows have no key, so the lazy list tracks them by position.
            items(items) { row(it) }
        }
    }
}

/** Create ([customerId] null) or edit a customer with all its fields; delete an existing one. */
@Composable
fun CustomerEditScreen(container: AppContainer, customerId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    // Each field has its own state holder, and saveCustomer receives them one by one, in the order
    // given at the call.
    val name = remember { mutableStateOf("") }
    val companyName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val addressLine1 = remember { mutableStateOf("") }
    val addressLine2 = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val postalCode = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    val taxId = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val categoryId = remember { mutableStateOf<Int?>(null) }
    // A new customer starts at "100.0". The value is kept as text and is overwritten with
    // c.heatRate.toString() when an existing customer loads.
    val heatRate = remember { mutableStateOf("100.0") }
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on customerId, so the effect reloads if the id changes. Categories are fetched first,
    // for new and existing customers alike.
    LaunchedEffect(customerId) {
        try {
            categories.value = container.api.categories()
            // With a null id, or an id not in the fetched list, the effect returns and leaves the
            // default field values in place, with no error shown.
            val c = customerId?.let { id -> container.api.customers().find { it.id == id } } ?: return@LaunchedEffect
            name.value = c.name
            // Pairs each state with the customer's nullable value, and every null becomes an empty
            // string.
            listOf(
                companyName to c.companyName, email to c.email, phone to c.phone, city to c.city,
                addressLine1 to c.addressLine1, addressLine2 to c.addressLine2, region to c.region,
                postalCode to c.postalCode, country to c.country, taxId to c.taxId, notes to c.notes,
            ).forEach { (state, value) -> state.value = value.orEmpty() }
            categoryId.value = c.categoryId
            heatRate.value = c.heatRate.toString()
        } catch (e: Exception) {
            // One try covers both fetches, so a failed category load also skips filling the
            // customer's fields.
            error.value = e.message
        }
    }

    // The order of this list is the order of the form. The category picker, error text and buttons
    // follow after it.
    val fields = listOf(
        name to "Name", companyName to "Company", email to "Email", phone to "Phone",
        addressLine1 to "Address line 1", addressLine2 to "Address line 2", city to "City", region to "Region",
        postalCode to "Postal code", country to "Country", taxId to "Tax ID", notes to "Notes",
        heatRate to "Hourly heat rate",
    )
    ScreenWithOptionalBack(if (customerId == null) "New customer" else "Edit customer", onBack) {
        RefreshList(false, {}) {
            items(fields) { (state, label) -> CustomerFormField(state, label) }
            item { CategoryPickerField("Category", categories.value, categoryId.value, { categoryId.value = it }) }
            // Above the save button, as in the invoice form.
            item { ErrorText(error.value) }
            item {
                // saving is set before the coroutine starts, so the button is disabled from the
                // next recomposition while the save runs.
                Button(
                    onClick = {
                        saving.value = true
                        scope.launch {
                            saveCustomer(
                                customerId, container, onDone, name, companyName, email, phone, city, addressLine1,
                                addressLine2, region, postalCode, country, taxId, notes, categoryId, heatRate, error, saving,
                            )
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (saving.value) "Saving…" else "Save customer") }
            }
            // Delete is offered only when editing an existing customer.
            if (customerId != null) {
                item {
                    // The delete has no saving guard, so this button stays enabled while a save or
                    // another delete is running.
                    TextButton(onClick = { scope.launch { deleteCustomer(container, customerId, onDone, error) } }, modifier = Modifier.fillMaxWidth()) {
                        Text("Delete customer")
                    }
                }
            }
        }
    }
}

/** Create ([productId] null) or edit a product; delete an existing one. */
@Composable
fun ProductEditScreen(container: AppContainer, productId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val name = remember { mutableStateOf("") }
    val sku = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val taxable = remember { mutableStateOf(true) }
    val isActive = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(productId) {
        try {
            // The lookup works as in the customer form: a null or unknown id returns early and
            // leaves a blank form.
            val p: ProductInfo = productId?.let { id -> container.api.products().find { it.id == id } } ?: return@LaunchedEffect
            name.value = p.name
            sku.value = p.sku.orEmpty()
            // The price field shows unitPrice.toString(), and edits stay as raw text until a save
            // function receives them.
            price.value = p.unitPrice.toString()
            description.value = p.description.orEmpty()
            taxable.value = p.taxable
            isActive.value = p.isActive
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    ScreenWithOptionalBack(if (productId == null) "New product" else "Edit product", onBack) {
        RefreshList(false, {}) {
            item { ErrorText(error.value) }
            item { CustomerFormField(name, "Name") }
            item { CustomerFormField(sku, "SKU") }
            item { CustomerFormField(price, "Unit price") }
            item { CustomerFormField(description, "Description") }
            item { CustomerCheckRow(taxable, "Taxable") }
            // The Active checkbox appears only when editing. A new product keeps isActive at true,
            // and the create call does not receive it.
            if (productId != null) item { CustomerCheckRow(isActive, "Active") }
            item {
                Button(
                    onClick = {
                        saving.value = true
                        scope.launch {
                            // Create and update are separate calls, and only the update receives
                            // isActive and the product id.
                            if (productId == null) {
                                createProductSave(container, onDone, name, sku, price, description, taxable, error, saving)
                            } else {
                                updateProductAction(container, productId, onDone, name, sku, price, description, isActive, taxable, error, saving)
                            }
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (saving.value) "Saving…" else "Save product") }
            }
            if (productId != null) {
                item {
                    TextButton(onClick = { scope.launch { deleteProductAction(container, productId, onDone, error) } }, modifier = Modifier.fillMaxWidth()) {
                        Text("Delete product")
                    }
                }
            }
        }
    }
}

/** A one-line text field bound to [state]. */
@Composable
internal fun CustomerFormField(state: MutableState<String>, label: String) {
    // singleLine holds for every field that uses this, Notes and Description included.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun CustomerCheckRow(state: MutableState<Boolean>, label: String) {
    // The whole row is toggleable, so a tap anywhere on it flips the state.
    Row(
        Modifier.fillMaxWidth().toggleable(value = state.value, onValueChange = { state.value = it }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the checkbox itself takes no clicks and each tap is handled
        // once, by the row.
        Checkbox(checked = state.value, onCheckedChange = null)
        Text(label)
    }
}

/** "Customer: name" button opening a searchable list of [customers] (with "None"). */
@Composable
internal fun CustomerPickerField(customers: List<CustomerInfo>, selected: MutableState<Int?>) {
    // Whether the dialog is open is local to this field, while the chosen id lives in the caller's
    // selected state.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        // A null selection, or an id that matches no customer, shows "None".
        Text("Customer: ${customers.find { it.id == selected.value }?.name ?: "None"}")
    }
    if (open) {
        // A null entry comes first, so picking "None" clears the selection back to null.
        SearchablePickerDialog(
            title = "Customer",
            items = listOf<Pair<Int?, String>>(null to "None") + customers.map { it.id to it.name },
            onDismiss = { open = false },
            onPick = { id ->
                selected.value = id
                open = false
            },
        )
    }
}
