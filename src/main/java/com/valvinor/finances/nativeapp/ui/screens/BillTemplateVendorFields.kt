/*
 * Builds Compose controls that read and write MutableState holders passed in by the caller, so
 * every choice made here lands in the caller's state and recomposes whatever reads it. The vendor
 * button only sets the menu flag to true. The dropdown is shown while that flag is true and lists
 * a "none" entry plus one entry per vendor, and every pick or dismissal sets the flag back to
 * false. The category button and menu follow the same pattern with their own flag and selected id.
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
import com.valvinor.finances.nativeapp.data.BillVendorInfo
import com.valvinor.finances.nativeapp.data.CategoryInfo

// Compose pieces of the bill template editor: the vendor record button and dropdown,
// the vendor and descriptor fields, and the category picker.
@Composable
internal fun RowScope.vendorRecordText(
    vendors: MutableState<List<BillVendorInfo>>,
    selectedVendorId: MutableState<Int?>
) {
    // A null id and an id missing from the list both fall back to "Optional", e.g. id 7 with
    // vendors 3 and 5 shows "Vendor record: Optional".
    val label = vendors.value.firstOrNull { it.id == selectedVendorId.value }?.name ?: "Optional"
    Text("Vendor record: $label")
}

@Composable
internal fun LazyItemScope.vendorMenuButton(
    vendorMenu: MutableState<Boolean>,
    vendors: MutableState<List<BillVendorInfo>>,
    selectedVendorId: MutableState<Int?>
) {
    // This only opens the menu; nothing appears unless vendorDropdown is composed with the same
    // vendorMenu state.
    TextButton(
        onClick = {
            vendorMenu.value = true
        }
    ) {
        vendorRecordText(vendors, selectedVendorId)
    }
}

@Composable
internal fun LazyItemScope.vendorDropdown(
    vendorMenu: MutableState<Boolean>,
    selectedVendorId: MutableState<Int?>,
    vendors: MutableState<List<BillVendorInfo>>,
    vendor: MutableState<String>,
    descriptor: MutableState<String>
) {
    // Visibility follows vendorMenu alone, so closing is done by writing false to it.
    DropdownMenu(
        expanded = vendorMenu.value,
        onDismissRequest = {
            dismissVendorMenu(vendorMenu)
        }
    ) {
        vendorDropdownItems(selectedVendorId, vendorMenu, vendors, vendor, descriptor)
    }
}

/**
 * It is a plain function, not a composable, so the click and dismiss lambdas can call it.
 */
internal fun dismissVendorMenu(vendorMenu: MutableState<Boolean>) {
    vendorMenu.value = false
}

@Composable
internal fun ColumnScope.vendorDropdownItems(
    selectedVendorId: MutableState<Int?>,
    vendorMenu: MutableState<Boolean>,
    vendors: MutableState<List<BillVendorInfo>>,
    vendor: MutableState<String>,
    descriptor: MutableState<String>
) {
    // This entry clears only the id, so vendor and descriptor text filled earlier stays.
    DropdownMenuItem(
        text = {
            vendorNoneLabel()
        },
        onClick = {
            selectedVendorId.value = null
            dismissVendorMenu(vendorMenu)
        }
    )
    // Items follow list order; an empty list leaves only the "none" entry.
    vendors.value.forEach { v ->
        DropdownMenuItem(
            text = {
                Text(v.name)
            },
            onClick = {
                v.selectVendor(selectedVendorId, vendor, descriptor, vendorMenu)
            }
        )
    }
}

// Picks this vendor and fills the vendor name and descriptor only where they are still blank.
private fun BillVendorInfo.selectVendor(
    selectedVendorId: MutableState<Int?>,
    vendor: MutableState<String>,
    descriptor: MutableState<String>,
    vendorMenu: MutableState<Boolean>
) {
    selectedVendorId.value = id
    // isBlank treats whitespace-only text as empty, so "  " is replaced by the vendor name while
    // "Acme" typed by hand is kept.
    if (vendor.value.isBlank()) {
        vendor.value = name
    }
    if (descriptor.value.isBlank()) {
        // A null default descriptor is written as an empty string.
        descriptor.value = defaultDescriptor.orEmpty()
    }
    dismissVendorMenu(vendorMenu)
}

@Composable
internal fun LazyItemScope.vendorField(
    vendor: MutableState<String>
) {
    val value = vendor.value
    // The field shows the state directly, so a vendor pick that fills a blank name appears here at
    // once, and typing overwrites it.
    OutlinedTextField(
        value = value,
        onValueChange = {
            vendor.value = it
        },
        label = {
            vendorFieldLabel()
        },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun LazyItemScope.descriptorField(
    descriptor: MutableState<String>
) {
    val value = descriptor.value
    OutlinedTextField(
        value = value,
        onValueChange = {
            descriptor.value = it
        },
        label = {
            descriptorFieldLabel()
        },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun LazyItemScope.categoryRow(
    catMenu: MutableState<Boolean>,
    categories: MutableState<List<CategoryInfo>>,
    selectedCategoryId: MutableState<Int?>
) {
    androidx.compose.material3.TextButton(
        onClick = {
            catMenu.value = true
        }
    ) {
        // The lookup runs on each recomposition of the button content, so it falls back to
        // "Select" when no category has the selected id.
        val selectedCategoryLabel = categories.value.firstOrNull {
            it.id == selectedCategoryId.value
        }?.name ?: "Select"
        Text("Category: $selectedCategoryLabel")
    }
    // catMenu is a separate flag from vendorMenu, so opening one menu does not open or close the
    // other.
    DropdownMenu(
        expanded = catMenu.value,
        onDismissRequest = {
            catMenu.value = false
        }
    ) {
        categoryMenuItems(categories, selectedCategoryId, catMenu)
    }
}

@Composable
private fun vendorNoneLabel() = Text("No vendor record")

@Composable
private fun vendorFieldLabel() = Text("Vendor")

@Composable
private fun descriptorFieldLabel() = Text("Descriptor")
