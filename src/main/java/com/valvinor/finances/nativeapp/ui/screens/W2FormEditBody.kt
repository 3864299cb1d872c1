/*
 * Builds the W-2 form edit screen as a lazy list of rows whose values all live in MutableState
 * holders owned by the caller and passed in. Each field has a small get/set pair that only wraps
 * its holder's value. w2FormEditLoadForm fills the holders from a stored W2FormInfo, turning
 * numbers into text, before or while the screen shows them. W2FormEditBody hands every holder to
 * w2FormEditListItems, which adds the rows in a fixed order; because the row composables and
 * saveW2Form receive the same holders, a change made through one is seen by the other.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EmployeeInfo
import com.valvinor.finances.nativeapp.data.W2FormInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope

/**
 * The employee list is passed by holder, so replacing its value here changes what the picker row
 * shows on its next composition.
 */
private fun w2FormEditGetEmployees(employees: MutableState<List<EmployeeInfo>>): List<EmployeeInfo> = employees.value

private fun w2FormEditSetEmployees(employees: MutableState<List<EmployeeInfo>>, value: List<EmployeeInfo>) { employees.value = value }

fun w2FormEditGetSelectedContactId(selectedContactId: MutableState<Int?>): Int? = selectedContactId.value

private fun w2FormEditSetSelectedContactId(selectedContactId: MutableState<Int?>, value: Int?) { selectedContactId.value = value }

fun w2FormEditGetYear(year: MutableState<String>): String = year.value

private fun w2FormEditSetYear(year: MutableState<String>, value: String) { year.value = value }

fun w2FormEditGetBox1(box1: MutableState<String>): String = box1.value

private fun w2FormEditSetBox1(box1: MutableState<String>, value: String) { box1.value = value }

fun w2FormEditGetBox2(box2: MutableState<String>): String = box2.value

private fun w2FormEditSetBox2(box2: MutableState<String>, value: String) { box2.value = value }

fun w2FormEditGetBox3(box3: MutableState<String>): String = box3.value

private fun w2FormEditSetBox3(box3: MutableState<String>, value: String) { box3.value = value }

fun w2FormEditGetBox4(box4: MutableState<String>): String = box4.value

private fun w2FormEditSetBox4(box4: MutableState<String>, value: String) { box4.value = value }

fun w2FormEditGetBox5(box5: MutableState<String>): String = box5.value

private fun w2FormEditSetBox5(box5: MutableState<String>, value: String) { box5.value = value }

fun w2FormEditGetBox6(box6: MutableState<String>): String = box6.value

private fun w2FormEditSetBox6(box6: MutableState<String>, value: String) { box6.value = value }

fun w2FormEditGetBox16(box16: MutableState<String>): String = box16.value

private fun w2FormEditSetBox16(box16: MutableState<String>, value: String) { box16.value = value }

fun w2FormEditGetBox17(box17: MutableState<String>): String = box17.value

private fun w2FormEditSetBox17(box17: MutableState<String>, value: String) { box17.value = value }

fun w2FormEditGetNotes(notes: MutableState<String>): String = notes.value

private fun w2FormEditSetNotes(notes: MutableState<String>, value: String) { notes.value = value }

/**
 * Flag passed only to the employee picker row in this file.
 */
private fun w2FormEditGetEmpMenu(empMenu: MutableState<Boolean>): Boolean = empMenu.value

private fun w2FormEditSetEmpMenu(empMenu: MutableState<Boolean>, value: Boolean) { empMenu.value = value }

private fun w2FormEditGetError(error: MutableState<String?>): String? = error.value

fun w2FormEditSetError(error: MutableState<String>, value: String) { error.value = value }

private fun w2FormEditGetSaving(saving: MutableState<Boolean>): Boolean = saving.value

fun w2FormEditSetSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

/**
 * Internal so the delete confirmation state can be read and set from elsewhere in the module, not
 * only from this file.
 */
internal fun w2FormEditGetConfirmDelete(confirmDelete: MutableState<Boolean>): Boolean = confirmDelete.value

internal fun w2FormEditSetConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) { confirmDelete.value = value }

// Copies a stored W-2 form into the edit fields; missing notes become an empty string.
internal fun w2FormEditLoadForm(selectedContactId: MutableState<Int?>, year: MutableState<String>, box1: MutableState<String>, box2: MutableState<String>, box3: MutableState<String>, box4: MutableState<String>, box5: MutableState<String>, box6: MutableState<String>, box16: MutableState<String>, box17: MutableState<String>, notes: MutableState<String>, f: W2FormInfo) {
    // The stored contact id becomes the selected employee, so the picker opens on the form's
    // current owner.
    w2FormEditSetSelectedContactId(selectedContactId, f.contactId)
    // Text fields hold strings, so each numeric value is turned into text with toString; the exact
    // text depends on the type of the stored field.
    w2FormEditSetYear(year, f.calendarYear.toString())
    w2FormEditSetBox1(box1, f.form.box1Wages.toString())
    w2FormEditSetBox2(box2, f.form.box2FederalWithheld.toString())
    w2FormEditSetBox3(box3, f.form.box3SsWages.toString())
    w2FormEditSetBox4(box4, f.form.box4SsTax.toString())
    w2FormEditSetBox5(box5, f.form.box5MedicareWages.toString())
    w2FormEditSetBox6(box6, f.form.box6MedicareTax.toString())
    w2FormEditSetBox16(box16, f.form.box16StateWages.toString())
    w2FormEditSetBox17(box17, f.form.box17StateTax.toString())
    w2FormEditSetNotes(notes, f.form.notes ?: "")
}

/**
 * Holds no state of its own; everything it shows comes from the passed holders, so they survive
 * only as long as the caller keeps them.
 */
@Composable
fun W2FormEditBody(scope: CoroutineScope, container: AppContainer, formId: Int?, onDone: () -> Unit, error: MutableState<String?>, empMenu: MutableState<Boolean>, employees: MutableState<List<EmployeeInfo>>, selectedContactId: MutableState<Int?>, year: MutableState<String>, box1: MutableState<String>, box2: MutableState<String>, box3: MutableState<String>, box4: MutableState<String>, box5: MutableState<String>, box6: MutableState<String>, box16: MutableState<String>, box17: MutableState<String>, notes: MutableState<String>, saving: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    // Refreshing is fixed at false with an empty handler; the content lambda's receiver is the
    // list scope that the row builder needs, passed on as its last argument.
    RefreshList(refreshing = false, onRefresh = { }, content = { w2FormEditListItems(formId, error, empMenu, employees, selectedContactId, year, box1, box2, box3, box4, box5, box6, box16, box17, notes, scope, container, onDone, saving, confirmDelete, this) })
}

// The delete row is only offered when editing an existing form.
private fun w2FormEditListItems(formId: Int?, error: MutableState<String?>, empMenu: MutableState<Boolean>, employees: MutableState<List<EmployeeInfo>>, selectedContactId: MutableState<Int?>, year: MutableState<String>, box1: MutableState<String>, box2: MutableState<String>, box3: MutableState<String>, box4: MutableState<String>, box5: MutableState<String>, box6: MutableState<String>, box16: MutableState<String>, box17: MutableState<String>, notes: MutableState<String>, scope: CoroutineScope, container: AppContainer, onDone: () -> Unit, saving: MutableState<Boolean>, confirmDelete: MutableState<Boolean>, listScope: LazyListScope) {
    // Each item lambda passes its own item scope along; the order of these calls is the order the
    // rows appear on screen.
    listScope.item { w2FormEditErrorItem(error, this) }
    listScope.item { EmployeeMenuItem(empMenu, employees, selectedContactId, this) }
    listScope.item { YearField(year, this) }
    listScope.item { Box1Field(box1, this) }
    listScope.item { Box2Field(box2, this) }
    listScope.item { Box3Field(box3, this) }
    listScope.item { W2FormEditBox4Item(box4) }
    listScope.item { W2FormEditBox5Item(box5) }
    listScope.item { W2FormEditBox6Item(box6) }
    listScope.item { W2FormEditBox16Item(box16) }
    listScope.item { W2FormEditBox17Item(box17) }
    listScope.item { W2FormEditNotesItem(notes) }
    // The selected contact and year are read while building this item, so the save row recomposes
    // whenever either changes; the save action itself receives the holders and reads their values
    // when it runs.
    listScope.item { W2FormEditSaveItem(scope, saving, selectedContactId.value, year.value) { saveW2Form(container, formId, onDone, box1, box2, box3, box4, box5, box6, box16, box17, notes, selectedContactId, year, error, saving) } }
    // A null form id means a new form, so there is nothing stored yet to delete.
    if (formId != null) listScope.item { w2FormEditDeleteItem(scope, container, formId, onDone, confirmDelete, error) }
}

/**
 * Reads the error holder during composition, so the row updates whenever an error is set or
 * cleared.
 */
@Composable
fun w2FormEditErrorItem(error: MutableState<String?>, item: LazyItemScope) = ErrorText(w2FormEditGetError(error))
