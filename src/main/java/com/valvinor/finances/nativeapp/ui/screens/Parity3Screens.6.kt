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
  // Set before the coroutine starts so the label switches to "Saving…" at once; saveEmployee gets
  // the same state to change when the save ends.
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
private fun LazyItemScope.DeleteEmployeeItem(
  scope: CoroutineScope,
  container: AppContainer,
  employeeId: Int?,
  onDone: () -> Unit,
  confirmDelete: MutableState<Boolean>,
  error: MutableState<String?>,
) {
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
    // Reached only on the second press; confirmDelete is not cleared here, so the label keeps
    // reading "Confirm delete".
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
private fun LazyItemScope.ConfirmResetItem(confirmDelete: MutableState<Boolean>) {
  TextButton(
    onClick = { resetConfirmDelete(confirmDelete) },
  ) {
    Text("Cancel")
  }
}

fun resetConfirmDelete(confirmDelete: MutableState<Boolean>) {
  // Cancel puts the button back to its first step, so the next press asks again.
  setConfirmDeleteShown(confirmDelete, false)
}

@Composable
fun FormW2Screen(
  container: AppContainer,
  onEditForm: (Int) -> Unit = {},
  onBack: (() -> Unit)? = null,
) {
  // Starts at the current year in the device's default time zone, held as text, for example
  // "2024".
  val year = remember { mutableStateOf(Calendar.getInstance().get(Calendar.YEAR).toString()) }
  val snapshot = remember { mutableStateOf<W2Snapshot?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  val refreshing = remember { mutableStateOf(false) }
  // Coroutines started from this scope are cancelled when the screen leaves the composition.
  val scope = rememberCoroutineScope()

  // Keyed on the year text, so each change to the year cancels the load still running and starts a
  // new one for the new value.
  LaunchedEffect(formW2Year(year)) {
    loadFormW2(container, refreshing, error, year, snapshot)
  }

  ScreenWithOptionalBack("W-2 forms", onBack) {
    formW2ScreenBody(scope, container, onEditForm, refreshing, error, year, snapshot)
  }
}

private fun formW2Year(year: MutableState<String>): String = year.value

/**
 * Writing here changes the LaunchedEffect key, which triggers a reload of the snapshot.
 */
private fun setFormW2Year(year: MutableState<String>, value: String) {
  year.value = value
}

private fun formW2Snapshot(snapshot: MutableState<W2Snapshot?>): W2Snapshot? = snapshot.value

private fun setFormW2Snapshot(snapshot: MutableState<W2Snapshot?>, value: W2Snapshot?) {
  snapshot.value = value
}
