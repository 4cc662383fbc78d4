package com.peldanor.sponic.model

/** Microphone and recording settings, kept in prefs by MainActivity. */
data class AudioSettings(
    val gain: Float = 1.0f,
    val sampleRate: Int = 44100,
    val noiseSuppression: Boolean = true,
    val localRecording: Boolean = true,
    val cloudSync: Boolean = false,
)
