/*
 * Draws parts of a W-2 edit form whose values live in MutableState objects owned by the caller, so
 * each edit writes straight back to that state and triggers recomposition. The employee menu shows
 * the chosen employee, opens a dropdown on tap, and on a pick stores that employee's id and
 * closes.
 */
package com.valvinor.finances.nativeapp.ui.screens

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
import com.valvinor.finances.nativeapp.data.EmployeeInfo

// Composables for the W-2 form editor's employee menu and its year and box text fields.
@Composable
fun EmployeeMenuItem(empMenu: MutableState<Boolean>, employees: MutableState<List<EmployeeInfo>>, selectedContactId: MutableState<Int?>, scope: LazyItemScope) {
    // The first employee whose id equals selectedContactId supplies the name; a null selection or
    // an id not in the list shows "Select".
    TextButton(onClick = { empMenu.value = true }) { val info = employees.value.find { it.id == selectedContactId.value }; Text("Employee: ${info?.name ?: "Select"}") }
    // Tapping outside the menu resets the flag, the same as choosing an item.
    DropdownMenu(expanded = empMenu.value, onDismissRequest = { empMenu.value = false }) {
        // One item per list entry, in list order.
        employees.value.forEach { info ->
            DropdownMenuItem(text = { Text(info.name) }, onClick = { selectedContactId.value = info.id; empMenu.value = false })
        }
    }
}
@Composable
fun YearField(year: MutableState<String>, scope: LazyItemScope) {
    // Each keystroke is stored verbatim, with no parsing, so the value may be empty or
    // non-numeric.
    OutlinedTextField(value = year.value, onValueChange = { year.value = it }, label = { Text("Year") }, modifier = Modifier.fillMaxWidth())
}

@Composable
fun Box1Field(box1: MutableState<String>, scope: LazyItemScope) {
    OutlinedTextField(value = box1.value, onValueChange = { box1.value = it }, label = { Text("Box 1") }, modifier = Modifier.fillMaxWidth())
}

@Composable
fun Box2Field(box2: MutableState<String>, scope: LazyItemScope) {
    OutlinedTextField(value = box2.value, onValueChange = { box2.value = it }, label = { Text("Box 2") }, modifier = Modifier.fillMaxWidth())
}

@Composable
fun Box3Field(box3: MutableState<String>, scope: LazyItemScope) {
    OutlinedTextField(value = box3.value, onValueChange = { box3.value = it }, label = { Text("Box 3") }, modifier = Modifier.fillMaxWidth())
}
