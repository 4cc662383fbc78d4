/*
 * Builds two pieces of settings-screen content with Compose: audio input controls in Content, and
 * an editor for the subtitle server URL in invoke. Audio edits leave through
 * onAudioSettingsChanged as copies of audioSettings with one field changed, while a device pick
 * goes straight to onDeviceSelected. The URL editor works in two stages: keystrokes only write the
 * shared editedServerUrl state, and the text reaches onServerUrlChanged only on the keyboard Done
 * action or Apply. The Apply/Reset row is driven by comparing that edited text with serverUrl, so
 * the caller must pass the new URL back in after applying for the row to go away.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings

/**
 * Holds no state of its own. It shows the given devices and settings and reports each edit as a
 * whole new AudioSettings, so a control only changes once the caller passes the updated value back
 * in.
 *
 * Its invoke is the card content of the settings screen for editing the subtitle server URL.
 *
 * @property focusManager cleared when the edited URL is applied
 * @property onServerUrlChanged receives the applied URL
 * @property editedServerUrl the URL currently being edited
 * @property serverUrl the URL currently in use
 */
internal class SettingsScreenColumnContent(
    private val devices: List<AudioDevice>,
    private val selectedDevice: AudioDevice?,
    private val onDeviceSelected: (AudioDevice) -> Unit,
    private val audioSettings: AudioSettings,
    private val onAudioSettingsChanged: (AudioSettings) -> Unit,
    private val focusManager: FocusManager,
    private val onServerUrlChanged: (String) -> Unit,
    private val editedServerUrl: MutableState<String>,
    private val serverUrl: String,
) {
    /**
     * Lays out device, gain, sample rate and noise suppression in that fixed order, separated by
     * dividers. Every value it shows comes from constructor vals, so the controls reflect new
     * values only when the caller builds this content again with them.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            // Device selection
            Text(
                text = "Input Device",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Device choice is kept apart from AudioSettings and is reported directly through
            // onDeviceSelected.
            DeviceDropdown(
                devices = devices,
                selectedDevice = selectedDevice,
                onDeviceSelected = onDeviceSelected
            )

            HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp))

            // Gain control
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Input Gain",
                    modifier = Modifier.width(80.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
                // With valueRange 0..2 and steps = 19 the slider snaps to 21 positions (19 inner
                // stops plus both ends), one every 0.1: 0.0, 0.1, …, 2.0. Each move emits a full
                // copy of audioSettings with only gain replaced, so every other field keeps the
                // value this content was built with.
                Slider(
                    value = audioSettings.gain,
                    onValueChange = { onAudioSettingsChanged(audioSettings.copy(gain = it)) },
                    modifier = Modifier.weight(1f),
                    valueRange = 0f..2f,
                    steps = 19
                )
                // Shows the gain with one decimal, so 1.5 becomes "1.5x". The fixed 40dp width,
                // like the 80dp label, keeps the weighted slider the same size as the text
                // changes.
                Text(
                    text = "%.1fx".format(audioSettings.gain),
                    modifier = Modifier.width(40.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }

            HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp))

            // Sample rate
            Text(
                text = "Sample Rate",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only these three rates can be chosen. A chip is selected when sampleRate equals
                // its value, so a sampleRate outside this list leaves every chip unselected.
                listOf(16000, 44100, 48000).forEach { rate ->
                    FilterChip(
                        selected = audioSettings.sampleRate == rate,
                        onClick = { onAudioSettingsChanged(audioSettings.copy(sampleRate = rate)) },
                        label = {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The fixed 22dp and 16dp boxes give each chip the same two-line
                                // label height whatever text sits inside.
                                Box(
                                    modifier = Modifier.height(22.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The else branch is needed because a when used as a value
                                    // over an Int must be exhaustive; the three listed rates never
                                    // reach it.
                                    Text(
                                        text = when (rate) {
                                            16000 -> "16 kHz"
                                            44100 -> "44.1 kHz"
                                            48000 -> "48 kHz"
                                            else -> "$rate Hz"
                                        }
                                    )
                                }
                                Box(
                                    modifier = Modifier.height(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // This when is a statement rather than a value, so a rate
                                    // without a case leaves the 16dp box empty instead of failing
                                    // to compile.
                                    when (rate) {
                                        16000 -> {
                                            Text(
                                                text = "(Minimum)",
                                                fontSize = 9.sp,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                        44100 -> {
                                            Text(
                                                text = "(Default)",
                                                fontSize = 9.sp,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                        48000 -> {
                                            Text(
                                                text = "(Best)",
                                                fontSize = 9.sp,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
            }

            HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp))

            // Noise Suppression toggle
            SettingsToggle(
                label = "Noise Suppression",
                checked = audioSettings.noiseSuppression,
                onCheckedChange = { onAudioSettingsChanged(audioSettings.copy(noiseSuppression = it)) },
                description = "Reduce background noise",
            )
        }
    }

    /**
     * Draws the URL editor inside its own padded Column. Its only link to the caller is the shared
     * editedServerUrl state, the current serverUrl and the onServerUrlChanged callback.
     */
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
            // The keyboard Done action clears focus and then reports the edited text even when it
            // equals serverUrl, whereas Apply can only be reached while the two differ.
            OutlinedTextField(
                value = editedServerUrl.value,
                onValueChange = { editedServerUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodySmall,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        focusManager.clearFocus()
                        onServerUrlChanged(editedServerUrl.value)
                    },
                ),
                singleLine = true,
            )

            // Apply / revert actions are shown only while the edited URL differs from the current one.
            if (editedServerUrl.value != serverUrl) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clears focus before reporting, the same order as the Done action, so the
                    // field is no longer focused when the URL is applied.
                    OutlinedButton(
                        onClick = {
                            focusManager.clearFocus()
                            onServerUrlChanged(editedServerUrl.value)
                        },
                        modifier = Modifier.weight(1.0F),
                    ) {
                        Text("Apply")
                    }

                    // Reset copies serverUrl back into the edit state. The comparison above then
                    // becomes false, and this row disappears on the next recomposition without any
                    // callback being called.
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
