/*
 * Builds the rows of an employee form shown in a lazy list: seven text inputs and a save button.
 * Each input reads its text from a MutableState the caller passes in and writes every keystroke
 * straight back to it, so the caller holds all form state. The save button reads those same
 * states. It hands them, with the scope, container, employee id and callback, to onSaveClicked.
 * Its enabled flag and content follow the saving and name states. No input is trimmed or validated
 * here.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Each field below repeats this pattern, and only the label and the state differ.
 */
@Composable
fun LazyItemScope.addressLine1Item(addressLine1Delegate: MutableState<String>) { OutlinedTextField(
    value = addressLine1Delegate.value,
    onValueChange = { addressLine1Delegate.value = it },
    label = { Text("Address line 1") },
    modifier = Modifier.fillMaxWidth(),
) }

@Composable
fun LazyItemScope.cityItem(cityDelegate: MutableState<String>) { OutlinedTextField(
    value = cityDelegate.value,
    onValueChange = { cityDelegate.value = it },
    label = { Text("City") },
    modifier = Modifier.fillMaxWidth(),
) }

@Composable
fun LazyItemScope.regionItem(regionDelegate: MutableState<String>) { OutlinedTextField(
    value = regionDelegate.value,
    onValueChange = { regionDelegate.value = it },
    label = { Text("Region / state") },
    modifier = Modifier.fillMaxWidth(),
) }

@Composable
fun LazyItemScope.postalCodeItem(postalCodeDelegate: MutableState<String>) { OutlinedTextField(
    value = postalCodeDelegate.value,
    onValueChange = { postalCodeDelegate.value = it },
    label = { Text("Postal code") },
    modifier = Modifier.fillMaxWidth(),
) }

@Composable
fun LazyItemScope.countryItem(countryDelegate: MutableState<String>) { OutlinedTextField(
    value = countryDelegate.value,
    onValueChange = { countryDelegate.value = it },
    label = { Text("Country") },
    modifier = Modifier.fillMaxWidth(),
) }

/**
 * The label asks for YYYY-MM-DD, but the field takes any text, so a value like abc reaches the
 * state unchanged.
 */
@Composable
fun LazyItemScope.hireDateItem(hireDateDelegate: MutableState<String>) { OutlinedTextField(
    value = hireDateDelegate.value,
    onValueChange = { hireDateDelegate.value = it },
    label = { Text("Hire date (YYYY-MM-DD)") },
    modifier = Modifier.fillMaxWidth(),
) }

/**
 * There is no length or digit limit, so typing 12345 stores all five characters.
 */
@Composable
fun LazyItemScope.tinLast4Item(tinLast4Delegate: MutableState<String>) { OutlinedTextField(
    value = tinLast4Delegate.value,
    onValueChange = { tinLast4Delegate.value = it },
    label = { Text("Tax number (last 4 digits)") },
    modifier = Modifier.fillMaxWidth(),
) }

/**
 * Name, job title and email have no input among these rows but are still passed to the save.
 * employeeId and onDone are only forwarded, never read here.
 */
@Composable
fun LazyItemScope.saveItem(scope: CoroutineScope, container: AppContainer, employeeId: Int?, onDone: () -> Unit, savingDelegate: MutableState<Boolean>, nameDelegate: MutableState<String>, jobTitleDelegate: MutableState<String>, emailDelegate: MutableState<String>, cityDelegate: MutableState<String>, regionDelegate: MutableState<String>, countryDelegate: MutableState<String>, addressLine1Delegate: MutableState<String>, postalCodeDelegate: MutableState<String>, hireDateDelegate: MutableState<String>, tinLast4Delegate: MutableState<String>, errorDelegate: MutableState<String?>) { Button(
    onClick = {
        // onSaveClicked sets the saving flag at once, so a second tap cannot start a duplicate
        // save; values go out as typed, with blank optional fields as null.
        onSaveClicked(scope, savingDelegate, container, employeeId, onDone, nameDelegate, jobTitleDelegate, emailDelegate, cityDelegate, regionDelegate, countryDelegate, addressLine1Delegate, postalCodeDelegate, hireDateDelegate, tinLast4Delegate, errorDelegate)
    },
    // Only clickable while no save is running and a name has been entered.
    enabled  = !savingDelegate.value && nameDelegate.value.isNotBlank(),
    modifier = Modifier.fillMaxWidth(),
) { if (savingDelegate.value) {
        // This 20 dp spinner replaces the label while saving; the button is disabled then, so it
        // shows as disabled content.
        CircularProgressIndicator(
            modifier   = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // This label shows whenever no save is running, even if the name is blank, such as two
        // spaces, and the button stays disabled.
        Text("Save")
    }
} }
