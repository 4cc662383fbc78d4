package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implements the composable RowScope function type, so an instance can be passed directly wherever
 * a row-scoped actions lambda is expected.
 */
class TopAppBarActions(
    private val state: MutableState<Boolean>,
    private val userName: String,
    private val onProfileClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onTranscriptClick: () -> Unit,
    private val onRecordingsClick: () -> Unit,
    private val onMediaClick: () -> Unit,
    private val onLogout: () -> Unit
) : @Composable RowScope.() -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
            // Version watermark next to the account icon
            Box(contentAlignment = Alignment.TopStart) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "v0.6.42",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.4f),
                        modifier = Modifier.padding(end = 4.dp)
                    )

                    // The icon only opens the menu. Closing is left to onDismissRequest.
                    IconButton(onClick = { state.value = true }) {
                        AccountIcon(userName=userName)
                    }
                }

                // Placed inside the Box rather than the Row so the menu anchors to the Box that
                // holds the icon. It shows exactly while state is true, and the same state is
                // handed to the menu items.
                DropdownMenu(
                    expanded = state.value,
                    onDismissRequest = { state.value = false }
                ) {
                    DropdownMenuItems(onProfileClick, onSettingsClick, onTranscriptClick, onRecordingsClick, onMediaClick, onLogout, userName, state)
                }
            }
    }

}
