package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Card content of the settings screen for editing the subtitle server URL.
 *
 * @property focusManager cleared when the edited URL is applied
 * @property onServerUrlChanged receives the applied URL
 * @property editedServerUrl the URL currently being edited
 * @property serverUrl the URL currently in use
 */
internal class SettingsScreenColumnContent(
    private val focusManager: FocusManager,
    private val onServerUrlChanged: (String) -> Unit,
    private val editedServerUrl: MutableState<String>,
    private val serverUrl: String,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Subtitle server URL",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Used only for live subtitles and recording transcription; LiveKit uses its own token endpoint.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = editedServerUrl.value,
                onValueChange = { editedServerUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodySmall,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        focusManager.clearFocus()
                        onServerUrlChanged(editedServerUrl.value.trimEnd(*charArrayOf()))
                    },
                ),
                singleLine = true,
            )

            // Apply / revert actions are shown only while the edited URL differs from the current one.
            if (editedServerUrl.value.trimEnd(*charArrayOf()) != serverUrl) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            focusManager.clearFocus()
                            onServerUrlChanged(editedServerUrl.value.trimEnd(*charArrayOf()))
                        },
                        modifier = Modifier.weight(1.0F),
                    ) {
                        Text("Apply")
                    }

                    TextButton(
                        onClick = { editedServerUrl.value = serverUrl },
                        modifier = Modifier.weight(1.0F),
                    ) {
                        Text("Reset")
                    }
                }
            }
        }
    }
}
