package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.Language

@Composable
fun SettingsScreen(
    settings: AudioSettings,
    devices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
    language: Language,
    serverUrl: String,
    onSettingsChange: (AudioSettings) -> Unit,
    onDeviceSelect: (AudioDevice) -> Unit,
    onLanguageSelect: (Language) -> Unit,
    onServerUrlSave: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on serverUrl, so a saved URL (or one changed elsewhere) resets the edit field to it.
    val editedServerUrl = remember(serverUrl) { mutableStateOf(serverUrl) }
    val content = SettingsScreenColumnContent(
        devices, selectedDevice, onDeviceSelect, settings, onSettingsChange,
        LocalFocusManager.current, onServerUrlSave, editedServerUrl, serverUrl,
    )

    BackScreen("Settings", onBack) {
        SectionLabel("Audio")
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            with(content) { Content() }
        }

        SectionLabel("Language")
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(Modifier.padding(16.dp)) {
                LanguageDropdown(language, onLanguageSelect)
            }
        }

        SectionLabel("Server")
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            content(this)
        }
    }
}

@Composable
private fun LanguageDropdown(selected: Language, onSelected: (Language) -> Unit) =
    OptionDropdown(selected.name, "Subtitle language", Language.ALL, { it.name }, onSelected)

@Composable
internal fun DeviceDropdown(
    devices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
    onDeviceSelected: (AudioDevice) -> Unit,
) = OptionDropdown(selectedDevice?.name ?: "No input device", null, devices, { it.name }, onDeviceSelected)

@Composable
internal fun SettingsToggle(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
