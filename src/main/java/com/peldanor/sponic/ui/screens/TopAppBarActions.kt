/*
 * Renders the account area of a top bar: a faint label beside an account button that opens a
 * dropdown menu. A caller-owned MutableState<Boolean> records whether the menu is open. The button
 * sets it true, while dismissing the menu or choosing an enabled entry sets it false. AccountIcon
 * draws the button's face from the user name. DropdownMenuItems supplies the entries, and each one
 * forwards to the callback passed into the class.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The top bar's account actions. Invoked with the actions lambda's RowScope, e.g.
 * `actions = { TopAppBarActions(...)(this) }`.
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
) {

    /**
     * The operator lets an instance be called like a function. Because state.value is read here
     * during composition, any change to it recomposes this content and shows or hides the menu.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
            // Version watermark next to the account icon
            Box(contentAlignment = Alignment.TopStart) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "v0.6.42",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.4f),
                        modifier = Modifier.padding(end = 4.dp)
                    )

                    // Tapping only raises the flag; the DropdownMenu below reads it as expanded,
                    // so it opens on the next recomposition.
                    IconButton(onClick = { state.value = true }) {
                        AccountIcon(userName=userName)
                    }
                }

                // Placing the menu in the same Box as the row anchors it to that Box. Tapping
                // outside or pressing back calls onDismissRequest, which clears the flag.
                DropdownMenu(
                    expanded = state.value,
                    onDismissRequest = { state.value = false }
                ) {
                    DropdownMenuItems(onProfileClick, onSettingsClick, onTranscriptClick, onRecordingsClick, onMediaClick, onLogout, userName, state)
                }
            }
    }

}

/** The signed-in user's initial in a circle, or the account icon while there is no name. */
@Composable
private fun AccountIcon(userName: String) {
    // The name is trimmed, then its first character is taken and uppercased. For example, "  anna
    // " becomes "anna", then "a", then "A". An empty or all-whitespace name yields "", and take(1)
    // does not throw on it.
    val initial = userName.trim().take(1).uppercase()
    if (initial.isEmpty()) {
        Icon(Icons.Filled.AccountCircle, contentDescription = "Account")
        return
    }
    // Clipping before the background makes the fill circular. The semantics label matches the
    // fallback icon's description for screen readers.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.onPrimary)
            .semantics { contentDescription = "Account" },
        contentAlignment = Alignment.Center
    ) {
        // The initial uses primary on an onPrimary fill, inverting the bar's colours.
        Text(initial, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
}

/** The account menu's entries; each closes the menu before running its callback. */
@Composable
private fun DropdownMenuItems(
    onProfileClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onTranscriptClick: () -> Unit,
    onRecordingsClick: () -> Unit,
    onMediaClick: () -> Unit,
    onLogout: () -> Unit,
    userName: String,
    state: MutableState<Boolean>
) {
    // The name header is disabled, so it shows but cannot be chosen and its empty onClick never
    // runs.
    DropdownMenuItem(text = { Text(userName, fontWeight = FontWeight.SemiBold) }, onClick = { }, enabled = false)
    // The flag is cleared before the callback, so the menu closes even if the callback navigates
    // away.
    DropdownMenuItem(text = { Text("Profile") }, onClick = { state.value = false; onProfileClick() })
    DropdownMenuItem(text = { Text("Settings") }, onClick = { state.value = false; onSettingsClick() })
    DropdownMenuItem(text = { Text("Transcripts") }, onClick = { state.value = false; onTranscriptClick() })
    DropdownMenuItem(text = { Text("Recordings") }, onClick = { state.value = false; onRecordingsClick() })
    DropdownMenuItem(text = { Text("Media") }, onClick = { state.value = false; onMediaClick() })
    DropdownMenuItem(text = { Text("Log out") }, onClick = { state.value = false; onLogout() })
}
