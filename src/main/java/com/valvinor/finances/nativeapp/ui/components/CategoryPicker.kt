/*
 * Turns a flat list of categories into labelled options and shows them as pickers or as a grouped
 * list. groupedCategoryOptions orders parents by type then name, nests each parent's direct
 * children under it, and appends anything left over. CategoryPickerField and GroupedCategoriesList
 * both render from that order. CategoryPickerField and ProductPickerField each keep an open flag.
 * While it is true, they build id-to-label pairs for SearchablePickerDialog, which filters them by
 * a typed query and reports the chosen id back before the field closes it.
 */
package com.valvinor.finances.nativeapp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.ProductInfo

/** Category options: parents first, children as "Parent › Child". */
fun groupedCategoryOptions(categories: List<CategoryInfo>): List<Pair<CategoryInfo, String>> {
    // Grouping by parentId lets each root find its direct children in one lookup, and the null key
    // holds the top-level categories.
    val byParent = categories.groupBy { it.parentId }
    val roots = byParent[null].orEmpty()
    // Include orphaned children whose parent is not in the list.
    val orphans = categories.filter { it.parentId != null && categories.none { c -> c.id == it.parentId } }
    // Roots compare by type first, then name, so Food (expense), Salary (income) and Bills
    // (expense) come out as Bills, Food, Salary; distinctBy keeps only the first entry for a
    // repeated id.
    val sortedRoots = (roots + orphans).distinctBy { it.id }.sortedWith(compareBy({ it.type }, { it.name }))
    val out = mutableListOf<Pair<CategoryInfo, String>>()
    val seen = mutableSetOf<Int>()
    fun addRoot(root: CategoryInfo) {
        // seen stops a root or child from being placed twice, so a root already added returns here
        // and a child already placed is skipped below.
        if (!seen.add(root.id)) return
        // Only direct children are nested, sorted by name, so Food (id 1) with Groceries (parent
        // 1) yields "Food" then "Food › Groceries"; a grandchild is not reached here and falls to
        // the leftover pass.
        val children = byParent[root.id].orEmpty().sortedBy { it.name }
        if (children.isEmpty()) {
            out += root to root.name
        } else {
            out += root to root.name
            children.forEach { child ->
                if (seen.add(child.id)) out += child to "${root.name} › ${child.name}"
            }
        }
    }
    sortedRoots.forEach { addRoot(it) }
    // Any leftover categories not reachable from a root are appended flat.
    categories.filter { it.id !in seen }.sortedBy { it.name }.forEach { out += it to it.name }
    return out
}

@Composable
fun CategoryPickerField(
    label: String,
    categories: List<CategoryInfo>,
    selectedId: Int?,
    onSelect: (Int?) -> Unit,
    allowClear: Boolean = true,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    // Options are rebuilt only when the categories argument changes by equality, not on every
    // recomposition.
    val options = remember(categories) { groupedCategoryOptions(categories) }
    // The label falls back in order: grouped path label, plain name, then "None" for a null id or
    // "Category #7" for an id 7 found in neither.
    val selectedLabel = options.firstOrNull { it.first.id == selectedId }?.second
        ?: categories.firstOrNull { it.id == selectedId }?.name
        ?: if (selectedId == null) "None" else "Category #$selectedId"
    Column(modifier.fillMaxWidth()) {
        TextButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: $selectedLabel")
        }
    }
    if (open) {
        val items = buildList {
            // The clear row carries a null id, so picking it calls onSelect(null); other rows
            // append the type, e.g. "Food › Groceries · expense", which also lets the search match
            // on type.
            if (allowClear) add(null to "None / clear")
            options.forEach { (c, name) -> add(c.id to "$name · ${c.type}") }
        }
        // Composed only while open is true; both dismiss and pick reset it, and onSelect runs
        // before the dialog closes.
        SearchablePickerDialog(
            title = label,
            items = items,
            onDismiss = { open = false },
            onPick = { id ->
                onSelect(id)
                open = false
            },
        )
    }
}

@Composable
fun ProductPickerField(
    label: String = "Add product",
    products: List<ProductInfo>,
    modifier: Modifier = Modifier,
    onPick: (ProductInfo) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Inactive products are left out of both the dialog rows and the lookup in onPick.
    val active = remember(products) { products.filter { it.isActive }.sortedBy { it.name } }
    TextButton(onClick = { open = true }, modifier = modifier.fillMaxWidth()) {
        Text(label)
    }
    if (open) {
        // A picked id is looked up among the active products; if none matches, onPick is not
        // called but the dialog still closes.
        SearchablePickerDialog(
            title = "Choose product",
            items = active.map { p ->
                val sku = p.sku?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                // Rows show the name, the SKU only when non-blank, then the price with two
                // decimals, e.g. "Tea · T1 · $3.50" for a unit price of 3.5.
                p.id to "${p.name}$sku · ${"\$%.2f".format(p.unitPrice)}"
            },
            onDismiss = { open = false },
            onPick = { id ->
                active.firstOrNull { it.id == id }?.let(onPick)
                open = false
            },
        )
    }
}

@Composable
fun SearchablePickerDialog(
    title: String,
    items: List<Pair<Int?, String>>,
    onDismiss: () -> Unit,
    onPick: (Int?) -> Unit,
) {
    // The query lives in the dialog's own composition, so it starts empty each time a caller shows
    // the dialog again after hiding it.
    var query by remember { mutableStateOf("") }
    val filtered = remember(items, query) {
        // The query is trimmed and matched as a case-insensitive substring of the label; a blank
        // query returns every item, including any clear row.
        val q = query.trim()
        if (q.isEmpty()) items else items.filter { it.second.contains(q, ignoreCase = true) }
    }
    // The confirm slot holds a Cancel button that only dismisses; choosing is done by tapping a
    // row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search") },
                    singleLine = true,
                )
                // The list is capped at 420 dp tall and scrolls beyond that.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 8.dp)) {
                    // Row keys join id and label, so a clear row's key is "null-None / clear".
                    items(filtered, key = { "${it.first}-${it.second}" }) { (id, name) ->
                        Text(
                            name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(id) }
                                .padding(vertical = 10.dp),
                        )
                    }
                    // The placeholder follows the empty items call, so it is the only row when
                    // nothing matches.
                    if (filtered.isEmpty()) {
                        item {
                            Text("No matches", modifier = Modifier.padding(vertical = 12.dp))
                        }
                    }
                }
            }
        },
    )
}

/** Grouped category rows with indented children. */
@Composable
fun GroupedCategoriesList(
    categories: List<CategoryInfo>,
    onClick: (CategoryInfo) -> Unit,
) {
    val options = remember(categories) { groupedCategoryOptions(categories) }
    // Tracks the last header's type; roots come sorted by type, so each type gets one header.
    var lastType: String? = null
    // lastType is a plain local, not state, so it starts at null on every composition; headers
    // capitalise the first letter, turning "expense" into "Expense".
    options.forEach { (c, pathLabel) ->
        val isChild = c.parentId != null
        // A header is emitted before the first root of each type; rows whose parent is missing but
        // whose parentId is set are treated as children here.
        if (!isChild && c.type != lastType) {
            lastType = c.type
            Text(
                c.type.replaceFirstChar { it.uppercase() },
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            )
        }
        // Children are indented 16 dp and get two leading spaces in their label; a click passes
        // the whole category, not just its id.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick(c) }
                .padding(horizontal = if (isChild) 16.dp else 0.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                if (isChild) "  $pathLabel" else pathLabel,
                modifier = Modifier.weight(1f),
                fontWeight = if (isChild) FontWeight.Normal else FontWeight.Medium,
            )
            // The raw type is repeated at the row's end, to the right of the weighted label.
            Text(c.type, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        }
        HorizontalDivider()
    }
}
