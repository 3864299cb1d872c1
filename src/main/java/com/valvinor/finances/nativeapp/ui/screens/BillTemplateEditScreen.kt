/*
 * A Compose screen for creating or editing a bill template. Form fields, picker lists, menu flags,
 * error text and the saving and delete-confirmation flags are each held in remembered state, and
 * every one is handed to billTemplateEditBody, which reads and writes them. A LaunchedEffect fills
 * the category and vendor lists first. For an existing id, it then copies the matching template
 * into the form through small setter helpers.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillVendorInfo
import com.valvinor.finances.nativeapp.data.CategoryInfo

// Builds the form state, loads categories, vendors and an existing template, and hosts the screen body.
@Composable
fun BillTemplateEditScreen(
  container: AppContainer,
  templateId: Int?,
  onDone: () -> Unit,
  onBack: (() -> Unit)? = null,
) {
  val vendor = remember { mutableStateOf("") }
  val descriptor = remember { mutableStateOf("") }
  val amount = remember { mutableStateOf("") }
  val notes = remember { mutableStateOf("") }
  val autoGenerate = remember { mutableStateOf(false) }
  val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
  val vendors = remember { mutableStateOf(listOf<BillVendorInfo>()) }
  val categoryId = remember { mutableStateOf<Int?>(null) }
  val vendorId = remember { mutableStateOf<Int?>(null) }
  val catMenu = remember { mutableStateOf(false) }
  val vendorMenu = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val saving = remember { mutableStateOf(false) }
  val confirmDelete = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  // Keyed on templateId, so a changed id cancels the running load and starts a new one, which
  // reloads both lists too.
  LaunchedEffect(templateId) {
    setCategories(categories, container.api.categories())
    setVendors(vendors, container.api.billVendors())
    // A create stops here after the lists load, leaving every field at its default.
    if (templateId == null) return@LaunchedEffect
    // Found by scanning the whole template list; if no id matches, the form stays empty and no
    // error is set.
    container.api.billTemplates().find { it.id == templateId }?.let { item ->
      setVendor(vendor, item.vendor ?: "")
      setDescriptor(descriptor, item.descriptor ?: "")
      // A missing fixed amount shows as an empty field rather than zero.
      setAmount(amount, item.amountFixed?.toString() ?: "")
      setNotes(notes, item.notes ?: "")
      setAutoGenerate(autoGenerate, item.autoGenerate)
      // Ids are copied even when null, which clears any selection.
      setSelectedCategoryId(categoryId, item.categoryId)
      setSelectedVendorId(vendorId, item.vendorId)
    }
  }

  ScreenWithOptionalBack(
    title = if (templateId == null) "Create template" else "Edit template",
    onBack = onBack,
  ) {
    // The body receives the same MutableState objects, so its edits land in this screen's
    // remembered state; scope lets it launch save or delete work from callbacks.
    billTemplateEditBody(scope,
      templateId,
      container,
      onDone,
      error,
      vendorMenu,
      vendors,
      vendorId,
      vendor,
      descriptor,
      catMenu,
      categories,
      categoryId,
      amount,
      notes,
      autoGenerate,
      saving,
      confirmDelete)
  }
}

	/**
	 * Each setter just assigns value, which recomposes whatever reads that state.
	 */
	private fun setVendor(vendor: MutableState<String>, s: String) {
		vendor.value = s
	}

	private fun setDescriptor(descriptor: MutableState<String>, s: String) {
		descriptor.value = s
	}

	private fun setAmount(amount: MutableState<String>, s: String) {
		amount.value = s
	}

	private fun setNotes(notes: MutableState<String>, s: String) {
		notes.value = s
	}

	private fun setAutoGenerate(autoGenerate: MutableState<Boolean>, z: Boolean) {
		autoGenerate.value = z
	}

	private fun setCategories(categories: MutableState<List<CategoryInfo>>, list: List<CategoryInfo>) {
		categories.value = list
	}

	private fun setVendors(vendors: MutableState<List<BillVendorInfo>>, list: List<BillVendorInfo>) {
		vendors.value = list
	}

	private fun setSelectedCategoryId(selectedCategoryId: MutableState<Int?>, integer: Int?) {
		selectedCategoryId.value = integer
	}

	private fun setSelectedVendorId(selectedVendorId: MutableState<Int?>, integer: Int?) {
		selectedVendorId.value = integer
	}
