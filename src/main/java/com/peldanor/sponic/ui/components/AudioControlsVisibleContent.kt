/*
 * Renders the expanded body of an audio controls panel: an input-device picker (only when there is
 * more than one device), a gain slider, sample-rate chips and three on/off toggles. No control
 * holds state of its own. Each one reads the passed settings and reports a change by calling
 * onSettingsChanged with a copy of settings in which one field differs. The caller must keep that
 * copy and pass it back before the UI shows the new value. Device picks go through
 * onDeviceSelected instead.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside such a
 * scope, such as an AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.AudioControlsVisibleContent(
    devices: List<AudioDevice>,
    settings: AudioSettings,
    onSettingsChanged: (AudioSettings) -> Unit,
    onDeviceSelected: (AudioDevice) -> Unit,
    selectedDevice: AudioDevice?
) {
    // The children are spaced 12dp apart, and the padding leaves the top edge flush with whatever
    // sits above this column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Input device selection (when more than one device is available)
        if (devices.size > 1) {
            Text(
                text = "Input Device",
                style = MaterialTheme.typography.labelMedium
            )
            Column {
                devices.forEach { device ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDeviceSelected(device) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The selected button is matched by id, not by object equality. When
                        // selectedDevice is null, no button is selected. The row click and the
                        // button click both report the same device.
                        RadioButton(
                            selected = device.id == selectedDevice?.id,
                            onClick = { onDeviceSelected(device) }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                text = device.name,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Shows the type's enum constant name and the channel count, so a
                            // stereo device ends in "2ch".
                            Text(
                                text = "${device.type.name} · ${device.channelCount}ch",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
            HorizontalDivider()
        }

        // Input Gain slider
        Text(
            text = "Input Gain",
            style = MaterialTheme.typography.labelMedium
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a range of 0 to 2 and 19 steps, the slider snaps to 21 positions spaced (2 - 0)
            // / (19 + 1) = 0.1 apart, which matches the one-decimal readout next to it.
            Slider(
                value = settings.gain,
                onValueChange = { onSettingsChanged(settings.copy(gain = it)) },
                valueRange = 0f..2f,
                steps = 19,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The fixed 36dp width keeps the slider from resizing as the label changes. The format
            // uses the default locale, so 1.5 may show as "1.5x" or "1,5x".
            Text(
                text = "%.1fx".format(settings.gain),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.width(36.dp)
            )
        }

        HorizontalDivider()

        // Sample Rate
        Text(
            text = "Sample Rate",
            style = MaterialTheme.typography.labelMedium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels use integer division, so 44100 shows as "44k" and 16000 as "16k". Selection
            // needs an exact match, so a stored rate outside these three leaves every chip
            // unselected.
            listOf(16000, 44100, 48000).forEach { rate ->
                FilterChip(
                    selected = settings.sampleRate == rate,
                    onClick = { onSettingsChanged(settings.copy(sampleRate = rate)) },
                    label = { Text("${rate / 1000}k") }
                )
            }
        }

        HorizontalDivider()

        // Noise Suppression toggle
        ToggleRow(
            label = "Noise Suppression",
            checked = settings.noiseSuppression,
            onCheckedChange = { onSettingsChanged(settings.copy(noiseSuppression = it)) }
        )

        // Local Recording toggle
        ToggleRow(
            label = "Local Recording",
            checked = settings.localRecording,
            onCheckedChange = { onSettingsChanged(settings.copy(localRecording = it)) }
        )

        // Cloud Sync toggle
        ToggleRow(
            label = "Cloud Sync",
            checked = settings.cloudSync,
            onCheckedChange = { onSettingsChanged(settings.copy(cloudSync = it)) }
        )
    }
}
