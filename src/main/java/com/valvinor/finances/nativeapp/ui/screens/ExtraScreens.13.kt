package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo

@Composable
fun InvoiceRecurrenceCreateScreen() {
    // Both lists start empty and nothing in this screen fills them, so the menus offer no entries
    // until they are populated.
    var templates by remember { mutableStateOf(emptyList<InvoiceTemplateInfo>()) }
    var customers by remember { mutableStateOf(emptyList<CustomerInfo>()) }
    // Selections hold ids, not objects, so the labels are looked up again on every recomposition.
    var selectedTemplateId by remember { mutableStateOf<Int?>(null) }
    // Frequency is free text that starts at "monthly"; any value the user types is kept unchecked.
    var frequency by remember { mutableStateOf("monthly") }
    // The next run date starts empty and has no format check here.
    var nextRunDate by remember { mutableStateOf("") }
    var selectedVendorId by remember { mutableStateOf<Int?>(null) }
    // Each dropdown has its own open flag, and every item click closes its menu.
    var templateMenu by remember { mutableStateOf(false) }
    var vendorMenu by remember { mutableStateOf(false) }

    LazyColumn {
        item {
            TextButton(onClick = { templateMenu = true }) {
                // Falls back to "Select" both when nothing is chosen and when the chosen id is not
                // in templates, since a null id never matches an entry.
                val name = templates.firstOrNull { it.id == selectedTemplateId }?.name ?: "Select"
                Text("Template: $name")
            }
            DropdownMenu(expanded = templateMenu, onDismissRequest = { templateMenu = false }) {
                templates.forEach { template ->
                    DropdownMenuItem(text = { Text(template.name) }, onClick = {
                        selectedTemplateId = template.id
                        templateMenu = false
                    })
                }
            }
        }
        item {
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
        item {
            OutlinedTextField(frequency, { frequency = it }, label = { Text("Frequency") }, modifier = Modifier.fillMaxWidth())
        }
        item {
            OutlinedTextField(nextRunDate, { nextRunDate = it }, label = { Text("Next run date") }, modifier = Modifier.fillMaxWidth())
        }
    }
}
