/*
 * Holds one recording's metadata as an immutable data class; only id, filename, speaker, language
 * and startedAt must be given, and every other field has a default or null.
 */
package com.peldanor.sponic.model

data class Recording(
    val id: String,
    val filename: String,
    val speaker: String,
    val language: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val durationSeconds: Int = 0,
    val sampleRate: Int = 44100,
    val channels: Int = 1,
    val bitrate: Int = 128000,
    val fileSizeBytes: Long = 0L,
    val inputDevice: String = "Built-in",
    val gain: Float = 1.0f,
    val noiseSuppression: Boolean = true,
    val synced: Boolean = false,
    val syncUrl: String? = null,
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationAccuracy: Float? = null,
)
