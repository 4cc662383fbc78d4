package com.peldanor.sponic.model

/** An audio input device as AudioDeviceManager lists it; id is the platform AudioDeviceInfo id. */
data class AudioDevice(
    val id: Int,
    val name: String,
    val type: AudioDeviceType,
    val channelCount: Int,
    val sampleRates: List<Int>,
    val isDefault: Boolean,
)
