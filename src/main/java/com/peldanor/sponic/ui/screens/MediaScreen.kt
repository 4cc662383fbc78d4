/*
 * Plays the signed-in user's recordings with a single MediaPlayer held in remembered state. play
 * and stop are local functions that share the player, playing and error state. play always calls
 * stop first, so the previous player is released before a new one exists. The dispose effect
 * releases whatever player is left.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.audio.RecordingsStorage
import java.io.File

/**
 * Lists the signed-in user's .m4a files, newest first, and plays one at a time. Starting another
 * file stops the current one; the player is released when playback ends or the screen is left.
 */
@Composable
fun MediaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the list is read once, and files added while the screen is shown
    // appear only after it is reopened. listFiles returns null for a missing or unreadable folder,
    // which becomes an empty list.
    val files = remember {
        val prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // Names carry a yyyyMMdd_HHmmss timestamp, so a descending name sort is newest first.
        (RecordingsStorage.forUser(context, prefs).listFiles() ?: emptyArray())
            .filter { it.extension == "m4a" }
            .sortedByDescending { it.name }
    }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun stop() {
        player?.release()
        player = null
        playing = null
    }

    fun play(file: File) {
        // Stopping first keeps at most one player alive and clears the Playing label.
        stop()
        error = null
        val mp = MediaPlayer()
        try {
            mp.setDataSource(file.path)
            // prepare is synchronous and runs on the main thread, blocking until the file is
            // ready.
            mp.prepare()
        } catch (_: Exception) {
            // A player that failed to load is released here so it is not left behind, and the
            // error names the file.
            mp.release()
            error = "Can't play ${file.name}"
            return
        }
        mp.setOnCompletionListener {
            it.release()
            // A completion from a player already replaced leaves the current one alone.
            if (player === it) {
                player = null
                playing = null
            }
        }
        // State is set only after the file has loaded, so after a failed load both values stay
        // null from the earlier stop.
        mp.start()
        player = mp
        playing = file.name
    }

    // With the Unit key this runs once, and its dispose releases any player still active when the
    // screen leaves the composition.
    DisposableEffect(Unit) {
        onDispose { player?.release() }
    }

    BackScreen("Media", onBack) {
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        if (files.isEmpty()) {
            Text(
                "No audio files yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Rows are compared by file name; the row whose name equals playing shows the label and
        // the stop icon.
        files.forEach { file ->
            val isPlaying = playing == file.name
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Row(
                    Modifier.padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(file.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    if (isPlaying) {
                        Text(
                            "Playing",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // The same button stops the playing file or starts this one, and starting it
                    // first stops any other.
                    IconButton(onClick = { if (isPlaying) stop() else play(file) }) {
                        if (isPlaying) {
                            Icon(Icons.Filled.Stop, contentDescription = "Stop ${file.name}")
                        } else {
                            Icon(Icons.Filled.PlayArrow, contentDescription = "Play ${file.name}")
                        }
                    }
                }
            }
        }
    }
}
