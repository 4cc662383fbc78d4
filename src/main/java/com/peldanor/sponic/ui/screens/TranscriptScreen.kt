package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.network.TranscriptClient

/** Lists the signed-in user's interview transcripts, one card per transcript. */
@Composable
fun TranscriptScreen(
    googleIdToken: String?,
    onStartInterview: () -> Unit,
    onBack: () -> Unit,
) {
    var transcripts by remember { mutableStateOf<List<TranscriptClient.Transcript>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the token; both are cleared first, so Loading shows while a fetch runs.
    LaunchedEffect(googleIdToken) {
        transcripts = null
        error = null
        val token = googleIdToken.takeUnless { it.isNullOrBlank() } ?: return@LaunchedEffect
        when (val r = TranscriptClient().fetchTranscripts(token)) {
            is TranscriptClient.Result.Ok -> transcripts = r.transcripts
            is TranscriptClient.Result.Error -> error = r.errorCode
        }
    }

    BackScreen("Transcripts", onBack) {
        val list = transcripts
        when {
            googleIdToken.isNullOrBlank() -> Text("Sign in with Google to see your interview transcripts.")
            error != null -> Text(
                "Couldn't load transcripts ($error)",
                color = MaterialTheme.colorScheme.error
            )
            list == null -> Text(
                "Loading\u2026",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            list.isEmpty() -> {
                Text("No interview transcripts yet.")
                Button(onClick = onStartInterview) { Text("Start interview") }
            }
            else -> for (t in list) {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            t.created_at,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        for (line in t.lines) {
                            Text("${line.speaker}: ${line.text}", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
