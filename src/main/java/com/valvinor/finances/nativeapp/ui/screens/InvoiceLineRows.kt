/*
 * Composables that show and edit the line items of an invoice template, all working on one
 * MutableState list of InvoiceLineDraft that the caller owns. Each callback reads the current
 * list, copies it, changes one position and writes the whole new list back, so Compose sees a new
 * value and recomposes. Rows find their line by index, so idx must match the line's current
 * position in that list.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.components.ProductPickerField

// Line-item rows of the invoice template editor.
@Composable
internal fun InvoiceLineItem(
    line: InvoiceLineDraft,
    idx: Int,
    linesDelegate: MutableState<List<InvoiceLineDraft>>
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The key includes line because the callback copies the captured draft: without it,
        // editing qty after price would copy an old draft and undo the price edit.
        val onQty = remember(idx, line) {
            { v: String ->
                val next = invoiceTemplateLines(linesDelegate).toMutableList()
                next[idx] = line.copy(qty = v)
                setInvoiceTemplateLines(linesDelegate, next)
            }
        }
        OutlinedTextField(
            value = line.qty,
            onValueChange = onQty,
            modifier = Modifier.weight(1f),
            label = { Text("Qty") }
        )
        // Both fields weigh 1f, so they split the width equally around this small gap.
        Spacer(Modifier.weight(0.05f))
        val onPrice = remember(idx, line) {
            { v: String ->
                val next = invoiceTemplateLines(linesDelegate).toMutableList()
                next[idx] = line.copy(price = v)
                setInvoiceTemplateLines(linesDelegate, next)
            }
        }
        OutlinedTextField(
            value = line.price,
            onValueChange = onPrice,
            modifier = Modifier.weight(1f),
            label = { Text("Price") }
        )
    }
}

@Composable
internal fun LineActionsItem(
    idx: Int,
    linesDelegate: MutableState<List<InvoiceLineDraft>>
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.weight(1f))
        // The key is only idx because the list is read at click time. removeAt then drops whatever
        // sits at that position, and later rows shift down one index. An idx past the end throws.
        val onRemove = remember(idx) {
            {
                val next = invoiceTemplateLines(linesDelegate).toMutableList()
                next.removeAt(idx)
                setInvoiceTemplateLines(linesDelegate, next)
            }
        }
        TextButton(onClick = onRemove) { Text("Remove line") }
    }
}

@Composable
internal fun ProductPickerItem(
    idx: Int,
    productsDelegate: MutableState<List<ProductInfo>>,
    linesDelegate: MutableState<List<InvoiceLineDraft>>
) {
    val products = invoiceTemplateProducts(productsDelegate)
    // A pick replaces the whole line rather than merging into it. Quantity resets to "1", and
    // description falls back to name when it is null.
    val onPick = remember(idx) {
        { p: ProductInfo ->
            val next = invoiceTemplateLines(linesDelegate).toMutableList()
            next[idx] = InvoiceLineDraft(
                itemId = p.id,
                description = p.description ?: p.name,
                qty = "1",
                price = p.unitPrice.toString(),
                taxable = p.taxable
            )
            setInvoiceTemplateLines(linesDelegate, next)
        }
    }
    ProductPickerField(label = "Fill from product", products = products, onPick = onPick)
}

@Composable
internal fun AddLineItem(
    linesDelegate: MutableState<List<InvoiceLineDraft>>
) {
    // Adding to the list builds a new list, so writing it back changes the state value.
    val onAdd = remember {
        {
            setInvoiceTemplateLines(
                linesDelegate,
                invoiceTemplateLines(linesDelegate) + InvoiceLineDraft(null, "", "1", "0", true)
            )
        }
    }
    TextButton(onClick = onAdd) { Text("Add line") }
}

private fun invoiceTemplateLines(state: MutableState<List<InvoiceLineDraft>>): List<InvoiceLineDraft> = state.value

/**
 * Assigning the state is what makes any composable that reads the list recompose.
 */
private fun setInvoiceTemplateLines(state: MutableState<List<InvoiceLineDraft>>, list: List<InvoiceLineDraft>) {
    state.value = list
}

private fun invoiceTemplateProducts(state: MutableState<List<ProductInfo>>): List<ProductInfo> = state.value
