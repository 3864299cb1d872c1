/*
 * Three screens for contractors and 1099-NEC data share one pattern. Field values live as
 * remembered text states bound through FormField, and a LaunchedEffect fetches data to fill them.
 * A button sets a busy flag and launches a helper (submitContractor, removeContractor or
 * saveNecPayer) with the state objects themselves. The contractor and payer forms prefill by
 * fetching a list or index and picking one record. The 1099 screen reloads its snapshot only on
 * refresh or Show year, for the year typed into its own field.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.NecSnapshot
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import java.time.Year
import kotlinx.coroutines.launch

/**
 * Binds one text state two-way on a single line; every form field in this file goes through it.
 */
@Composable
private fun FormField(state: MutableState<String>, label: String) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/** Contractor form (`more/contractors/{id|new}`): save, and remove when editing. */
@Composable
fun ContractorEditScreen(container: AppContainer, contractorId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val name = remember { mutableStateOf("") }
    val businessName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val tinLast4 = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on contractorId; a null id means a new contractor, so nothing is fetched and the
    // fields stay blank.
    LaunchedEffect(contractorId) {
        if (contractorId == null) return@LaunchedEffect
        try {
            // The full contractor list is fetched and searched by id; if the id is absent, the
            // effect ends quietly with blank fields and no error. Nullable fields become empty
            // strings.
            val c = container.api.contractors().firstOrNull { it.id == contractorId } ?: return@LaunchedEffect
            name.value = c.name; businessName.value = c.businessName.orEmpty(); email.value = c.email.orEmpty()
            city.value = c.city.orEmpty(); tinLast4.value = c.tinLast4.orEmpty()
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenWithOptionalBack(if (contractorId == null) "New contractor" else "Edit contractor", onBack) {
        // RefreshList serves only as a lazy container here, because refreshing is always false and
        // pulling does nothing.
        RefreshList(refreshing = false, onRefresh = {}) {
            item { ErrorText(error.value) }
            item { FormField(name, "Name") }
            item { FormField(businessName, "Business name") }
            item { FormField(email, "Email") }
            item { FormField(city, "City") }
            item { FormField(tinLast4, "TIN (last 4 digits)") }
            item {
                Button(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch { submitContractor(contractorId, container, name, businessName, email, city, tinLast4, error, saving, onDone) }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save contractor") }
            }
            // Remove appears only when editing an existing contractor.
            if (contractorId != null) item {
                TextButton(onClick = { scope.launch { removeContractor(contractorId, container, error, onDone) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("Remove contractor")
                }
            }
        }
    }
}

/** 1099-NEC (`more/1099-nec`): the year's forms from contractor payments, and the payer's details. */
@Composable
fun Nec1099Screen(container: AppContainer, onEditPayer: () -> Unit = {}, onBack: (() -> Unit)? = null) {
    // Year.now() reads the system clock in the default time zone, so the field starts at the
    // current year.
    val year = remember { mutableStateOf(Year.now().value.toString()) }
    val snapshot = remember { mutableStateOf<NecSnapshot?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun load() {
        refreshing.value = true
        // The error clears before each load, while the last snapshot stays on screen if this load
        // fails.
        error.value = null
        // Text that isn't an integer sends null instead of a year: "2023" sends 2023, but "" or
        // "20x3" sends null.
        try { snapshot.value = container.api.necIndex(year.value.toIntOrNull()) } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
    }
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack("1099-NEC", onBack) {
        RefreshList(refreshing = refreshing.value, onRefresh = { scope.launch { load() } }) {
            item { ErrorText(error.value) }
            item { FormField(year, "Year") }
            // Editing the year field does not reload on its own; this button runs the same load as
            // pull-to-refresh.
            item { TextButton(onClick = { scope.launch { load() } }) { Text("Show year") } }
            // The rows below show the year from the response, which can differ from the typed text
            // until the next load.
            snapshot.value?.let { nec ->
                val payer = nec.payer
                item { SectionTitle("Payer") }
                item {
                    if (payer == null) {
                        EmptyState("No payer details yet")
                    } else {
                        val address = listOfNotNull(payer.addressLine1, payer.addressLine2, payer.city, payer.region, payer.postalCode, payer.country)
                        // Only whether an EIN is on file is shown, read from einSet.
                        TwoLineRow(payer.legalTaxName ?: "No legal name", address.joinToString(", "), if (payer.einSet) "EIN on file" else "No EIN")
                    }
                }
                item { TextButton(onClick = onEditPayer, modifier = Modifier.fillMaxWidth()) { Text("Edit payer details") } }
                // The count comes from the response's recipientCount, not from the size of forms.
                item { MetricRow("Recipients (${nec.year})", nec.recipientCount.toString()) }
                if (nec.forms.isEmpty()) item { EmptyState("No 1099-NEC forms for ${nec.year}") }
                // Form ids key the rows and must be unique, since the lazy list rejects duplicate
                // keys.
                items(nec.forms, key = { it.id }) { form ->
                    TwoLineRow(form.recipientName, form.recipientBusinessName.orEmpty(), Money.format(form.box1))
                }
            }
        }
    }
}

/** The 1099-NEC payer's details (`more/1099-nec/payer`); the EIN is write-only, so blank keeps the stored one. */
@Composable
fun NecPayerEditScreen(container: AppContainer, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val legalName = remember { mutableStateOf("") }
    val ein = remember { mutableStateOf("") }
    val address1 = remember { mutableStateOf("") }
    val address2 = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val postal = remember { mutableStateOf("") }
    // Country defaults to "US", both for a new payer and when the stored payer has no country.
    val country = remember { mutableStateOf("US") }
    val phone = remember { mutableStateOf("") }
    // einSet only changes the EIN label; the EIN field itself always starts blank.
    val einSet = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        try {
            // The payer comes from necIndex(null); when there is no payer, the effect returns and
            // the defaults stay.
            val p = container.api.necIndex(null).payer ?: return@LaunchedEffect
            legalName.value = p.legalTaxName.orEmpty(); address1.value = p.addressLine1.orEmpty(); address2.value = p.addressLine2.orEmpty()
            city.value = p.city.orEmpty(); region.value = p.region.orEmpty(); postal.value = p.postalCode.orEmpty()
            country.value = p.country ?: "US"; phone.value = p.phone.orEmpty(); einSet.value = p.einSet
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenWithOptionalBack("1099-NEC payer", onBack) {
        RefreshList(refreshing = false, onRefresh = {}) {
            item { ErrorText(error.value) }
            item { FormField(legalName, "Legal name") }
            item { FormField(ein, if (einSet.value) "EIN (on file; blank keeps it)" else "EIN") }
            item { FormField(address1, "Address line 1") }
            item { FormField(address2, "Address line 2") }
            item { FormField(city, "City") }
            item { FormField(region, "Region / state") }
            item { FormField(postal, "Postal code") }
            item { FormField(country, "Country") }
            item { FormField(phone, "Phone") }
            item {
                // saveNecPayer takes many text states in an order unlike the form's (ein and
                // address2 come late), and they share one type, so a swap compiles without error;
                // the order must follow its parameters.
                Button(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch { saveNecPayer(container, onDone, legalName, address1, city, region, postal, country, phone, ein, address2, error, saving) }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save payer") }
            }
        }
    }
}
