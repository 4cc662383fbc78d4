package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.peldanor.sponic.MainActivity
import com.peldanor.sponic.audio.RecordingsStorage
import com.peldanor.sponic.model.Recording
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the signed-in user's recordings from the .json metadata written beside each .m4a,
 * newest first. The folder is read once per visit, when the screen enters composition.
 */
@Composable
fun RecordingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val recordings = remember {
        val prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        val dir = RecordingsStorage.forUser(context, prefs)
        val gson = Gson()
        // Files that cannot be read or parsed are left out.
        (dir.listFiles() ?: emptyArray())
            .filter { it.extension == "json" }
            .mapNotNull { f ->
                try { gson.fromJson(f.readText(), Recording::class.java) } catch (_: Exception) { null }
            }
            .sortedByDescending { it.startedAt }
    }

    BackScreen("Recordings", onBack) {
        if (recordings.isEmpty()) {
            Text(
                "No recordings yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        recordings.forEach { RecordingCard(it) }
    }
}

@Composable
private fun RecordingCard(recording: Recording) {
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(recording.startedAt))
    // For example 75 s and 12595 bytes read "1:15" and "12.3 KB".
    val duration = "%d:%02d".format(Locale.US, recording.durationSeconds / 60, recording.durationSeconds % 60)
    val size = "%.1f KB".format(Locale.US, recording.fileSizeBytes / 1024.0)
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                recording.filename,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            listOf(
                date,
                "Language: ${recording.language} · Speaker: ${recording.speaker}",
                "Duration: $duration · Size: $size",
                "Sync: ${recording.syncStatus.name}",
            ).forEach { line ->
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
