/*
 * Keeps a live, filtered list of the phone's audio input devices and picks the one used for
 * recording. refreshDevices() runs once at construction and again on every add or remove callback
 * from AudioManager. Each run rebuilds the devices flow from the platform list and updates
 * selectedDevice only when nothing is selected or the selected id has disappeared.
 * getSelectedDeviceInfo() turns the selection back into a platform AudioDeviceInfo, and release()
 * stops the callbacks.
 */
package com.peldanor.sponic.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioDeviceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects and manages audio input devices.
 *
 * Device selection preference:
 * 1. External/USB microphone (if connected)
 * 2. Wired headset microphone
 * 3. Bluetooth headset microphone
 * 4. Phone built-in microphone (fallback)
 */
class AudioDeviceManager(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _devices = MutableStateFlow<List<AudioDevice>>(emptyList())
    val devices: StateFlow<List<AudioDevice>> = _devices.asStateFlow()

    /**
     * Holds whatever selectDevice() was given, or the automatic choice; null only when no input
     * device was found.
     */
    private val _selectedDevice = MutableStateFlow<AudioDevice?>(null)
    val selectedDevice: StateFlow<AudioDevice?> = _selectedDevice.asStateFlow()

    /**
     * Any device change triggers a full rescan rather than an incremental update. With the null
     * handler passed at registration, these callbacks run on the main looper.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refreshDevices()
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refreshDevices()
        }
    }

    /**
     * The first scan runs before registering, so both flows already hold values when the
     * constructor returns. The registration stays active until release() is called.
     */
    init {
        refreshDevices()
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
    }

    /** Scan for available audio input devices. */
    fun refreshDevices() {
        val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.type != AudioDeviceInfo.TYPE_TELEPHONY } // exclude telephony

        // Fallbacks: a blank or missing product name becomes a type label, no reported channel
        // counts becomes 1, and no reported sample rates becomes 44100.
        val allMapped = inputDevices.map { device ->
            AudioDevice(
                id = device.id,
                name = device.productName?.toString()?.ifBlank { null }
                    ?: deviceTypeName(device.type),
                type = mapDeviceType(device.type),
                channelCount = device.channelCounts.maxOrNull() ?: 1,
                sampleRates = device.sampleRates.toList().ifEmpty { listOf(44100) },
                false,
            )
        }

        // Show only the best internal mic + all external devices.
        val builtinMics = allMapped.filter { it.type == AudioDeviceType.BUILTIN }
        // Any type not listed in mapDeviceType also counts as BUILTIN, so it competes for the
        // single built-in slot.
        val externalMics = allMapped.filter { it.type != AudioDeviceType.BUILTIN }

        // Pick the built-in mic with the most channels.
        val bestBuiltin = builtinMics.maxByOrNull { it.channelCount }

        // Example: built-in mics with 1 and 2 channels plus a USB mic give [2-channel built-in
        // renamed "Built-in Microphone", USB]. With no earlier selection, the USB mic is selected.
        val mapped = buildList {
            if (bestBuiltin != null) add(bestBuiltin.copy(name = "Built-in Microphone"))
            addAll(externalMics)
        }

        _devices.value = mapped

        // Auto-select best device (external preferred over built-in).
        val currentSelected = _selectedDevice.value
        // A manual choice survives rescans as long as its id is still present. Unplugging it falls
        // back to the USB > wired > Bluetooth > built-in order.
        if (currentSelected == null || mapped.none { it.id == currentSelected.id }) {
            _selectedDevice.value = preferExternalDevice(mapped)
        }
    }

    /** Select a specific device. */
    fun selectDevice(device: AudioDevice) {
        // Not checked against the devices list. A later rescan replaces it if its id is absent.
        _selectedDevice.value = device
    }

    /** Get the AudioDeviceInfo for the currently selected device. */
    fun getSelectedDeviceInfo(): AudioDeviceInfo? {
        // Queries the platform again rather than caching, so this returns null once the selected
        // device is gone.
        val selected = _selectedDevice.value ?: return null
        return audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.id == selected.id }
    }

    fun release() {
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
    }

    private fun preferExternalDevice(devices: List<AudioDevice>): AudioDevice? {
        // Prefer USB > wired > bluetooth > built-in
        return devices.firstOrNull { it.type == AudioDeviceType.USB }
            ?: devices.firstOrNull { it.type == AudioDeviceType.WIRED }
            ?: devices.firstOrNull { it.type == AudioDeviceType.BLUETOOTH }
            ?: devices.firstOrNull { it.type == AudioDeviceType.BUILTIN }
    }

    /**
     * Unlisted platform types map to BUILTIN.
     */
    private fun mapDeviceType(type: Int): AudioDeviceType = when (type) {
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> AudioDeviceType.USB

        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceType.WIRED

        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDeviceType.BLUETOOTH

        else -> AudioDeviceType.BUILTIN
    }

    /**
     * Used only when the device reports no usable product name.
     */
    private fun deviceTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in Microphone"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB Audio Device"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headphones"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB Accessory"
        else -> "Audio Input"
    }
}
