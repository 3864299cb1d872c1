package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.CustomerInfo

// Rows of the recurring-invoice form (invoiceRecurrenceCreateContent): customer, frequency and
// next run date. Each reads and writes the form's state holders.
@Composable
internal fun vendorItem(
    vendorMenuState: MutableState<Boolean>,
    customersState: MutableState<List<CustomerInfo>>,
    selectedVendorIdState: MutableState<Int?>,
    itemScope: LazyItemScope,
) {
    val customers by customersState
    var selectedVendorId by selectedVendorIdState
    // Each dropdown has its own open flag, and every item click closes its menu.
    var vendorMenu by vendorMenuState
    TextButton(onClick = { vendorMenu = true }) {
        // The customer is optional, so a null id shows "Optional" rather than a prompt to
        // choose.
        val name = customers.firstOrNull { it.id == selectedVendorId }?.name ?: "Optional"
        Text("Customer: $name")
    }
    DropdownMenu(expanded = vendorMenu, onDismissRequest = { vendorMenu = false }) {
        // Clears the optional customer
        DropdownMenuItem(text = { Text("None") }, onClick = {
            selectedVendorId = null
            vendorMenu = false
        })
        customers.forEach { vendor ->
            DropdownMenuItem(text = { Text(vendor.name) }, onClick = {
                selectedVendorId = vendor.id
                vendorMenu = false
            })
        }
    }
}

// Frequency is free text that starts at "monthly"; the server accepts weekly, monthly, quarterly
// or yearly.
@Composable
internal fun frequencyItem(frequencyState: MutableState<String>, itemScope: LazyItemScope) {
    var frequency by frequencyState
    OutlinedTextField(frequency, { frequency = it }, label = { Text("Frequency") }, modifier = Modifier.fillMaxWidth())
}

// The next run date (yyyy-MM-dd) has no format check here.
@Composable
internal fun nextRunDateItem(nextRunDateState: MutableState<String>, itemScope: LazyItemScope) {
    var nextRunDate by nextRunDateState
    OutlinedTextField(nextRunDate, { nextRunDate = it }, label = { Text("Next run date") }, modifier = Modifier.fillMaxWidth())
}
