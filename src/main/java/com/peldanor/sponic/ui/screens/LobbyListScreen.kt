/*
 * Shows a scrollable list of active dinner events with loading, error, empty and populated states.
 * A LaunchedEffect keyed on the incoming token and a refresh counter clears both states and picks
 * a token: the given one, or a silent Credential Manager sign-in when it is null or blank. It then
 * fetches the list, and after an auth-class error it tries one silent refresh and one retry. Each
 * token obtained this way is reported through onTokenRefreshed. Rendering picks a branch from the
 * events and error state alone. EventCard draws one event, and both the card and its Join button
 * call onJoin for that event.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.peldanor.sponic.network.DinnerEventsActiveListClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Passed to setServerClientId when building the silent Google ID option inside the effect.
 */
private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * Lists the dinner events the signed-in user can join.
 *
 * Fetches the active events with the user's Google ID token and renders
 * one card per open or in-progress event. Tapping a card invokes [onJoin]
 * with that event.
 *
 * The refresh action lets the user re-pull the list.
 */
@Composable
fun LobbyListScreen(
    googleIdToken: String?,
    onJoin: (DinnerEventsActiveListClient.Event) -> Unit,
    /**
     * Called when a silent refresh inside this screen produces a new token.
     */
    onTokenRefreshed: (String) -> Unit = {},
    onBack: () -> Unit
) {
    // Read during composition because the effect's coroutine needs a Context for
    // CredentialManager.create and getCredential.
    val context = LocalContext.current
    // Null means not loaded yet or failed, while an empty list means loaded with no events; the
    // render branches depend on this difference.
    var events by remember { mutableStateOf<List<DinnerEventsActiveListClient.Event>?>(null) }
    // Holds either a server error code or "no_token"; when it is non-null the error card is shown.
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped only by the Refresh action; as an effect key, each increment (0 to 1, 1 to 2, …)
    // cancels any running load and starts a new one.
    var refreshKey by remember { mutableIntStateOf(0) }

    // A change in either key cancels the previous run's coroutine, which is why the
    // CancellationException catch inside trySilentRefresh rethrows.
    LaunchedEffect(googleIdToken, refreshKey) {
        // Asks Credential Manager for an already authorized Google account
        // without showing UI; null when none is available or anything fails.
        suspend fun trySilentRefresh(ctx: Context): String? {
            return try {
                val credentialManager = CredentialManager.create(ctx)
                val silentOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(true)
                    .setAutoSelectEnabled(true)
                    .setServerClientId(WEB_CLIENT_ID)
                    .build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(silentOption)
                    .build()
                val result = credentialManager.getCredential(ctx, request)
                // createFrom parses the returned credential's data bundle; if that parse throws,
                // the generic catch below turns it into null.
                GoogleIdTokenCredential.createFrom(result.credential.data).idToken
            } catch (e: CancellationException) {
                // A new token or a refresh cancelled this run; it must not go on to write an error.
                throw e
            } catch (e: Exception) {
                // All other failures collapse into null, including no authorized account, so
                // callers cannot tell the causes apart.
                null
            }
        }

        // Clearing both on every run sends the UI back to the Loading branch, so a refresh hides
        // the old list until the new result arrives.
        events = null
        error = null
        // If the parent didn't give us a token, try a silent refresh here
        // before failing.
        // A blank token counts as missing, so an empty or whitespace string leads to a silent
        // refresh instead of a request with an empty bearer.
        val tokenToUse = if (googleIdToken.isNullOrBlank()) {
            val refreshed = trySilentRefresh(context)
            if (refreshed == null) {
                // This code ends up in parentheses in the error card's text.
                error = "no_token"
                return@LaunchedEffect
            }
            // The token is reported before it is used. If the caller passes it back as
            // googleIdToken, the key change restarts this effect, which then takes the non-blank
            // path.
            onTokenRefreshed(refreshed)
            refreshed
        } else googleIdToken

        // A new client is built for each run, and another one for the retry.
        val client = DinnerEventsActiveListClient()
        when (val result = client.fetchActive(tokenToUse)) {
            is DinnerEventsActiveListClient.Result.Ok -> events = result.response.events
            is DinnerEventsActiveListClient.Result.Error -> {
                // If the fetch failed with an auth-class error, try one
                // silent refresh + retry before giving up.
                val isAuthErr = result.statusCode == 401 ||
                    result.errorCode == "invalid_token" ||
                    result.errorCode == "invalid_google_token" ||
                    result.errorCode == "missing_authorization_bearer"
                // Errors that are not auth-related, such as a 500 with an unrelated code, go
                // straight to the error card without a refresh.
                if (!isAuthErr) {
                    error = result.errorCode
                    return@LaunchedEffect
                }
                // Only one silent refresh happens per run. If it fails, the card shows the
                // original fetch's error code rather than "no_token".
                val refreshed = trySilentRefresh(context) ?: run {
                    error = result.errorCode
                    return@LaunchedEffect
                }
                onTokenRefreshed(refreshed)
                // The retry result is not checked for auth errors again, so a run makes at most
                // two fetches. For example, a 401 followed by another 401 ends with the retry's
                // errorCode shown.
                val retry = DinnerEventsActiveListClient().fetchActive(refreshed)
                when (retry) {
                    is DinnerEventsActiveListClient.Result.Ok -> events = retry.response.events
                    is DinnerEventsActiveListClient.Result.Error -> error = retry.errorCode
                }
            }
        }
    }

    // The Refresh action in the top bar only increments refreshKey; the effect above does the
    // actual reload.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Join a dinner") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { refreshKey++ }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh list")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each effect run clears both values and then sets at most one of them, so at most one
            // of events and error is non-null and the order of these branches never hides a loaded
            // list.
            when {
                events == null && error == null -> {
                    Text(
                        "Loading…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Any error code, including "no_token", leads here; the only way out is a new
                // token or a tap on Refresh.
                error != null -> {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                "Couldn't load dinners",
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.height(6.dp))
                            // The raw error code is put into the text as is, with no mapping to a
                            // friendlier message.
                            Text(
                                "Tap refresh to try again. ($error)",
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // The !! is needed because events is a delegated local var, which Kotlin cannot
                // smart-cast after a null check.
                events != null && events!!.isEmpty() -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        Column(Modifier.padding(20.dp)) {
                            Text(
                                "No dinners open right now",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Scan the QR code on the kitchen screen to join, or ask the host to open a new lobby.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                events != null -> {
                    Text(
                        "Tap to join — say \"let's start\" once everyone's there.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Cards appear in the order the client returned the events; no sorting or
                    // filtering is done here.
                    for (event in events!!) {
                        EventCard(
                            event = event,
                            onClick = { onJoin(event) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one event as a clickable card. A status dot and label come from the event's lifecycle,
 * then its label, an optional participant preview and a Join button, all calling the same onClick.
 */
@Composable
private fun EventCard(
    event: DinnerEventsActiveListClient.Event,
    onClick: () -> Unit
) {
    // Only the exact string "lobby_open" counts as a lobby; any other lifecycle value is labelled
    // "In progress" in the tertiary color.
    val isLobby = event.lifecycle == "lobby_open"
    val status = if (isLobby) "Lobby open" else "In progress"
    val statusColor = if (isLobby)
        MaterialTheme.colorScheme.primary
    else
        MaterialTheme.colorScheme.tertiary

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        shape = RoundedCornerShape(12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left over, so the Join button keeps
            // its natural size at the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(statusColor)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        status,
                        color = statusColor,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    event.label,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The preview is driven by participant_count, not by the size of participants.
                // With a count of 0, no line is drawn even if participants has entries.
                if (event.participant_count > 0) {
                    // Each participant gives its non-blank first_name, or else its non-blank
                    // display_name; those with neither are dropped before the first three names
                    // are kept.
                    val names = event.participants.mapNotNull {
                        it.first_name?.takeIf { n -> n.isNotBlank() }
                            ?: it.display_name?.takeIf { n -> n.isNotBlank() }
                    }.take(3)
                    // Example: participant_count 5 with names [Ana, Ben, Cy] gives more = 2. A
                    // result of zero or below adds no suffix.
                    val more = event.participant_count - names.size
                    // The example above builds "Ana, Ben, Cy + 2 more". With no usable names and a
                    // count of 4, it builds " + 4 more".
                    val preview = buildString {
                        names.forEachIndexed { i, n ->
                            if (i > 0) append(", ")
                            append(n)
                        }
                        if (more > 0) append(" + $more more")
                    }
                    Text(
                        preview.ifBlank { "${event.participant_count} guests" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The button and the whole card share one onClick, so either tap joins the same event.
            FilledTonalButton(onClick = onClick) {
                Text("Join", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
