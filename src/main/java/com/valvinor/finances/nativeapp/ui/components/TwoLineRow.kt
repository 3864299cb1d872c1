/*
 * Lays out one list row as a column that holds a horizontal row and then a divider. The text
 * column takes whatever width the trailing text leaves, and a blank string drops its Text entirely
 * instead of leaving an empty line.
 */
package com.valvinor.finances.nativeapp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A list row: [primary] above [secondary], with [trailing] (usually an amount) at the end. Blank
 * secondary or trailing text is left out. The row is clickable only when [onClick] is given.
 */
@Composable
fun TwoLineRow(
    primary: String,
    secondary: String,
    trailing: String = "",
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // With no callback, no clickable modifier is added, so the row gets no ripple and no click
    // semantics.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The click modifier sits on the outer column, so the divider area also counts as part of the
    // tap target.
    Column(modifier.fillMaxWidth().then(clickModifier)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the texts the width that is left after the trailing text is
            // measured, so a long primary line wraps instead of pushing the amount off screen.
            Column(Modifier.weight(1f)) {
                Text(primary, style = MaterialTheme.typography.bodyLarge)
                if (secondary.isNotBlank()) {
                    Text(
                        secondary,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (trailing.isNotBlank()) {
                Text(
                    trailing,
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        HorizontalDivider()
    }
}
