/*
 * Compose input fields for an invoice template's header, each bound to a MutableState owned by the
 * caller, so edits are written straight back and drive recomposition. Three text fields mirror
 * plain strings. The default-customer picker splits into a button, a label and a dropdown menu,
 * all reading and writing the same three states: the open flag, the customer list and the selected
 * id.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.CustomerInfo

@Composable
internal fun LazyItemScope.NameField(name: MutableState<String>) {
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text("Template name") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.VendorField(
    vendorMenu: MutableState<Boolean>,
    customers: MutableState<List<CustomerInfo>>,
    selectedVendorId: MutableState<Int?>,
) {
    // Default customer picker: the button shows the current choice and opens the customer list.
    TextButton(onClick = { vendorMenu.value = true }) {
        DefaultCustomerLabel(customers, selectedVendorId)
    }
    DropdownMenu(
        expanded = vendorMenu.value,
        onDismissRequest = { vendorMenu.value = false },
    ) {
        VendorMenuItems(selectedVendorId, vendorMenu, customers)
    }
}

@Composable
internal fun LazyItemScope.DocumentTitleField(documentTitle: MutableState<String>) {
    OutlinedTextField(
        value = documentTitle.value,
        onValueChange = { documentTitle.value = it },
        label = { Text("PDF title") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.NumberingPrefixField(numberingPrefix: MutableState<String>) {
    OutlinedTextField(
        value = numberingPrefix.value,
        onValueChange = { numberingPrefix.value = it },
        label = { Text("Invoice numbering prefix (optional)") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun RowScope.DefaultCustomerLabel(
    customers: MutableState<List<CustomerInfo>>,
    selectedVendorId: MutableState<Int?>,
) {
    // When no customer's id equals the selection, for example after the selection is set to null
    // or the list is still empty, current is null and the label reads "None".
    val current = customers.value.find { it.id == selectedVendorId.value }
    val label = current?.name ?: "None"
    Text("Default customer: $label")
}

@Composable
private fun ColumnScope.VendorMenuItems(
    selectedVendorId: MutableState<Int?>,
    vendorMenu: MutableState<Boolean>,
    customers: MutableState<List<CustomerInfo>>,
) {
    DropdownMenuItem(
        text = { Text("(none)") },
        onClick = { selectedVendorId.value = null; vendorMenu.value = false },
    )
    // Items follow list order, one per customer; two customers with the same name show as
    // identical entries that differ only in the id they set.
    customers.value.forEach { c ->
        DropdownMenuItem(
            text = { Text(c.name) },
            onClick = { selectedVendorId.value = c.id; vendorMenu.value = false },
        )
    }
}
