package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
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

    Scaffold(
        topBar = { BackTopBar({ Text("Settings") }, onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsSectionLabel("Audio")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                with(content) { Content() }
            }

            SettingsSectionLabel("Language")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(Modifier.padding(16.dp)) {
                    LanguageDropdown(language, onLanguageSelect)
                }
            }

            SettingsSectionLabel("Server")
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                content(this)
            }
        }
    }
}

@Composable
private fun SettingsSectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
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

/** A read-only field showing [value]; tapping it lists [options], and picking one closes the list. */
@Composable
private fun <T> OptionDropdown(
    value: String,
    label: String?,
    options: List<T>,
    optionText: (T) -> String,
    onSelected: (T) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it }
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            label = label?.let { { Text(it, style = MaterialTheme.typography.bodySmall) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(),
            textStyle = MaterialTheme.typography.bodyMedium
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionText(option)) },
                    onClick = {
                        onSelected(option)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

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
