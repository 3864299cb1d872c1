package com.valvinor.finances.nativeapp.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** An error line in the error colour; shows nothing when [message] is null or blank. */
@Composable
fun ErrorText(message: String?) {
    if (message.isNullOrBlank()) return
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.error,
    )
}

/** The same message on an error-coloured card; shows nothing when [message] is null or blank. */
@Composable
fun ErrorCard(message: String?) {
    if (message.isNullOrBlank()) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Text(message, modifier = Modifier.padding(12.dp))
    }
}
