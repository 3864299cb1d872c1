/*
 * Drives the save and delete buttons of an employee form whose state lives in MutableState holders
 * owned by the caller. A save click sets the saving flag at once, then launches a coroutine that
 * clears the error, sends the field values through container.api, calls onDone on success or
 * stores the exception message in error, and resets saving at the end. Deleting takes two steps:
 * the first click sets confirmDelete so the label changes, only a click while it is set launches
 * the delete, and Cancel clears it.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.W2Snapshot
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
  // Reading saving.value during composition makes this label recompose when onSaveClicked sets the
  // flag and again when saveEmployee clears it.
  Text(if (isEmployeeSaving(saving)) "Saving\u2026" else "Save")
}

fun onSaveClicked(
  scope: CoroutineScope,
  saving: MutableState<Boolean>,
  container: AppContainer,
  employeeId: Int?,
  onDone: () -> Unit,
  name: MutableState<String>,
  jobTitle: MutableState<String>,
  email: MutableState<String>,
  city: MutableState<String>,
  region: MutableState<String>,
  country: MutableState<String>,
  addressLine1: MutableState<String>,
  postalCode: MutableState<String>,
  hireDate: MutableState<String>,
  tinLast4: MutableState<String>,
  error: MutableState<String?>,
) {
  // The flag is set synchronously, before the coroutine starts, so the label can switch on the
  // next frame; the finally block in saveEmployee is what turns it off again.
  setEmployeeSaving(saving = saving, value = true)
  scope.launch {
    saveEmployee(
      container = container,
      employeeId = employeeId,
      onDone = onDone,
      name = name,
      jobTitle = jobTitle,
      email = email,
      city = city,
      region = region,
      country = country,
      addressLine1 = addressLine1,
      postalCode = postalCode,
      hireDate = hireDate,
      tinLast4 = tinLast4,
      error = error,
      saving = saving,
    )
  }
}

@Composable
internal fun LazyItemScope.DeleteEmployeeItem(
  scope: CoroutineScope,
  container: AppContainer,
  employeeId: Int?,
  onDone: () -> Unit,
  confirmDelete: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // The click handler and the label read the same confirmDelete holder, so the text always matches
  // what the next click will do.
  TextButton(
    onClick = { onDeleteClicked(scope, confirmDelete, container, employeeId, onDone, error) },
    modifier = Modifier.fillMaxWidth(),
  ) {
    DeleteButtonLabel(confirmDelete)
  }
}

// The first press only asks for confirmation; the second one deletes.
fun onDeleteClicked(
  scope: CoroutineScope,
  confirmDelete: MutableState<Boolean>,
  container: AppContainer,
  employeeId: Int?,
  onDone: () -> Unit,
  error: MutableState<String?>,
) {
  if (isConfirmDeleteShown(confirmDelete)) {
    // The delete runs in the caller's scope, so it is cancelled along with that scope.
    // confirmDelete is left true afterwards, even on failure, so another click retries straight
    // away.
    scope.launch { deleteEmployee(container, employeeId, onDone, error) }
  } else {
    setConfirmDeleteShown(confirmDelete, true)
  }
}

@Composable
private fun RowScope.DeleteButtonLabel(confirmDelete: MutableState<Boolean>) {
  Text(if (isConfirmDeleteShown(confirmDelete)) "Confirm delete" else "Delete employee")
}

@Composable
internal fun LazyItemScope.ConfirmResetItem(confirmDelete: MutableState<Boolean>) {
  TextButton(
    onClick = { resetConfirmDelete(confirmDelete) },
  ) {
    Text("Cancel")
  }
}

fun resetConfirmDelete(confirmDelete: MutableState<Boolean>) {
  // This only ever sets false, so repeated Cancel clicks change nothing, and the next Delete click
  // asks for confirmation again.
  setConfirmDeleteShown(confirmDelete, false)
}

private fun isEmployeeSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setEmployeeSaving(saving: MutableState<Boolean>, value: Boolean) {
  saving.value = value
}

private fun isConfirmDeleteShown(confirmDelete: MutableState<Boolean>): Boolean = confirmDelete.value

private fun setConfirmDeleteShown(confirmDelete: MutableState<Boolean>, value: Boolean) {
  confirmDelete.value = value
}

// Blank optional fields are sent as null; saving is cleared when the call ends either way.
private suspend fun saveEmployee(
  container: AppContainer,
  employeeId: Int?,
  onDone: () -> Unit,
  name: MutableState<String>,
  jobTitle: MutableState<String>,
  email: MutableState<String>,
  city: MutableState<String>,
  region: MutableState<String>,
  country: MutableState<String>,
  addressLine1: MutableState<String>,
  postalCode: MutableState<String>,
  hireDate: MutableState<String>,
  tinLast4: MutableState<String>,
  error: MutableState<String?>,
  saving: MutableState<Boolean>,
) {
  // Clearing the error first removes the message from an earlier failed attempt as soon as a retry
  // starts.
  error.value = null
  try {
    // Only the optional fields pass through ifBlank, so name is sent as typed. For example, an
    // email of three spaces becomes null, while a name of three spaces is passed unchanged.
    container.api.saveEmployee(
      employeeId,
      name.value,
      jobTitle.value.ifBlank { null },
      email.value.ifBlank { null },
      city.value.ifBlank { null },
      region.value.ifBlank { null },
      country.value.ifBlank { null },
      addressLine1.value.ifBlank { null },
      postalCode.value.ifBlank { null },
      hireDate.value.ifBlank { null },
      tinLast4.value.ifBlank { null },
    )
    // onDone sits inside the try, so an exception thrown by onDone itself is also caught and
    // stored in error.
    onDone()
  } catch (e: Exception) {
    // If the exception has no message, error stays null and no text is set for this failure.
    error.value = e.message
  } finally {
    setEmployeeSaving(saving, false)
  }
}

// onDone runs only after the delete succeeds; a null id (a new employee) has nothing to delete.
private suspend fun deleteEmployee(container: AppContainer, employeeId: Int?, onDone: () -> Unit, error: MutableState<String?>) {
  if (employeeId == null) return
  try {
    container.api.deleteEmployee(employeeId)
    onDone()
  } catch (e: Exception) {
    error.value = e.message
  }
}
