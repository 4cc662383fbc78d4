/*
 * Renders the profile card that shows what the AI host knows about the user, along with a button
 * to start or redo the onboarding interview. The public entry point copies the plain profile and
 * error arguments into remembered state holders. It then builds the card body as a lambda over
 * those holders and runs it at once inside the caller's column. The body picks one of four views:
 * loading, error, no profile yet, or the profile details. The button label and enabled state come
 * from the same inputs.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.network.HostMvpProfileClient

/** Body of the "what the AI host knows about you" card. */
private fun ProfileCardContent(
      onRedoInterview: (() -> Unit)?,
      hostProfile: MutableState<HostMvpProfileClient.Response?>,
      hostProfileError: MutableState<String?>,
  ): @Composable (ColumnScope) -> Unit = {
      Column(Modifier.padding(16.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(
                  Icons.Filled.AutoAwesome,
                  null,
                  Modifier.size(18.dp),
                  tint = MaterialTheme.colorScheme.primary,
              )
              Spacer(Modifier.width(8.dp))
              Text(
                  "What the AI host knows about you",
                  fontWeight = FontWeight.SemiBold,
                  style = MaterialTheme.typography.titleSmall,
              )
          }
          Spacer(Modifier.height(8.dp))
          // The profile is read once into a local so the branches below can smart-cast it, while
          // the error holder is re-read in each condition.
          val hp = hostProfile.value
          // The branches are checked in order, so a non-null error wins even when a profile is
          // also present. Only the case where both are null counts as loading.
          if (hp == null && hostProfileError.value == null) {
              Text(
                  "Loading\u2026",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodySmall,
              )
          } else if (hostProfileError.value != null) {
              Text(
                  "Couldn't load: ${hostProfileError.value}",
                  color = MaterialTheme.colorScheme.error,
                  style = MaterialTheme.typography.bodySmall,
              )
          } else if (hp != null && !hp.has_profile) {
              // This branch is reached only when there is no error and the response says no
              // profile exists yet.
              Text(
                  "You haven't completed your onboarding interview yet. " +
                      "Tap below to start \u2014 it takes about 10\u201315 minutes.",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
              )
          } else if (hp != null) {
              // Each optional section is skipped whole when its field is null. Because the
              // trailing spacer sits inside the let block, a missing section leaves no extra gap.
              hp.intro_one_liner?.let {
                  Text(
                      it,
                      fontWeight = FontWeight.Medium,
                      style = MaterialTheme.typography.bodyLarge,
                  )
                  Spacer(Modifier.height(8.dp))
              }
              hp.what_im_into?.let {
                  Text(
                      "What I'm into",
                      color = MaterialTheme.colorScheme.primary,
                      fontWeight = FontWeight.SemiBold,
                      style = MaterialTheme.typography.labelMedium,
                  )
                  Text(it, style = MaterialTheme.typography.bodyMedium)
                  Spacer(Modifier.height(8.dp))
              }
              hp.whats_new?.let {
                  Text(
                      "What's new",
                      color = MaterialTheme.colorScheme.primary,
                      fontWeight = FontWeight.SemiBold,
                      style = MaterialTheme.typography.labelMedium,
                  )
                  Text(it, style = MaterialTheme.typography.bodyMedium)
                  Spacer(Modifier.height(8.dp))
              }
              // An empty interests list hides both the header and the chip row.
              if (hp.interests.isNotEmpty()) {
                  Text(
                      "Interests",
                      color = MaterialTheme.colorScheme.primary,
                      fontWeight = FontWeight.SemiBold,
                      style = MaterialTheme.typography.labelMedium,
                  )
                  Spacer(Modifier.height(4.dp))
                  // FlowRow wraps chips onto new lines with 6dp gaps in both directions, so a long
                  // list grows downward instead of overflowing.
                  FlowRow(
                      horizontalArrangement = Arrangement.spacedBy(6.dp),
                      verticalArrangement = Arrangement.spacedBy(6.dp),
                  ) {
                      ProfileInterests(hp)
                  }
              }
          }
          // The button sits below every branch, so it also shows while loading or after an error.
          Spacer(Modifier.height(12.dp))
          // A null callback disables the button rather than hiding it, and the safe call makes the
          // click handler a no-op in that case.
          OutlinedButton(
              onClick = { onRedoInterview?.invoke() },
              modifier = Modifier.fillMaxWidth(),
              enabled = onRedoInterview != null,
          ) { ProfileButtonLabel(hostProfile.value) }
      }
  }

/** Shows [ProfileCardContent] for the current profile and error; the holders are refreshed on every recomposition. */
@Composable
internal fun ColumnScope.interviewResult(
    onRedoInterview: (() -> Unit)?,
    hostProfile: HostMvpProfileClient.Response?,
    hostProfileError: String?,
) {
    // remember keeps one holder per call site across recompositions, and apply overwrites its
    // value with the current argument each time. The holder therefore always mirrors the latest
    // parameter.
    val profileState = remember { mutableStateOf(hostProfile) }.apply { value = hostProfile }
    val errorState = remember { mutableStateOf(hostProfileError) }.apply { value = hostProfileError }
    // The content function returns a lambda, so the trailing call invokes it with this column
    // scope as its receiver.
    ProfileCardContent(onRedoInterview, profileState, errorState)(this)
}

/**
 * Each interest string becomes one chip, and the empty onClick makes the chips display-only.
 */
@Composable
private fun ProfileInterests(hp: HostMvpProfileClient.Response) {
    hp.interests.forEach { SuggestionChip(onClick = {}, label = { Text(it) }) }
}

/**
 * The label reads "Redo interview" only when has_profile is true. A null profile, as while loading
 * or after an error, and a false flag both read "Start interview".
 */
@Composable
private fun ProfileButtonLabel(profile: HostMvpProfileClient.Response?) {
    Text(if (profile?.has_profile == true) "Redo interview" else "Start interview")
}
