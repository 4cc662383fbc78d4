/*
 * Lays out a settings row whose label fills the width and whose switch sits at the end.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A label with a switch at the end of the row. Display-only: the caller holds [checked].
 */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width the switch leaves, which pushes the switch to
        // the end.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        // The switch shows only checked, so onCheckedChange must update the caller's state for the
        // switch to move.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
