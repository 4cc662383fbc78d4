/*
 * Runs a voice session between the signed-in user and a remote host agent over LiveKit, and draws
 * its state as one Compose screen. DinnerHostScreen keeps every piece of session state in
 * remembered MutableState objects and hands them to the top-level helpers, which change them
 * directly, so a change by a helper recomposes the screen. A Google ID token is obtained first
 * (silently on entry, or through the interactive sheet), then traded for a room token and URL
 * through LivekitTokenClient. Only after that is a Room created, connected and watched for events.
 * The End button, the back arrow and leaving composition each undo the audio routing and clear the
 * room state, in the same order that startSession set them up.
 */
package com.peldanor.sponic.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.compose.runtime.rememberCoroutineScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.peldanor.sponic.network.LivekitTokenClient

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/** Connection state of the voice session with the host. */
private enum class Status { Idle, RequestingToken, Connecting, Connected }

/** Web-application OAuth client ID used as the server client ID for Google sign-in. */
private const val WEB_CLIENT_ID =
    "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * True only when RECORD_AUDIO is currently granted; it is checked again on each Start tap rather
 * than cached, so a grant or revoke made in system settings is picked up on the next tap.
 */
private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Pull a fresh Google ID token silently from the Credential Manager.
 * Only succeeds if the user's account has authorized the app. Returns
 * null on any failure so caller can fall back to the interactive prompt.
 */
private suspend fun trySilentRefresh(context: Context): String? {
    // Asks Credential Manager for a Google ID token limited to accounts that have already
    // authorized the app, with auto-select on, so the request can finish without a picker. It is
    // used on screen entry and as the one retry after an auth error from the token endpoint. Any
    // exception, including no matching credential, is logged and becomes null.
    return try {
        val credentialManager = CredentialManager.create(context)
        val silentOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setAutoSelectEnabled(true)
            .setServerClientId(WEB_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(silentOption)
            .build()
        val result = credentialManager.getCredential(context, request)
        // createFrom reads the returned credential's data bundle; a bundle that does not hold a
        // Google ID token fails here too and ends in the catch, which returns null.
        val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
        credential.idToken
    } catch (e: Exception) {
        // Logged at debug level only, because having no authorized account is an ordinary outcome
        // and the caller falls back to the sign-in button.
        Log.d("DinnerHost", "silent token refresh unavailable: ${e.message}")
        null
    }
}

/** Kick off the interactive Google Sign-In sheet + persist the new token. */
private fun refreshGoogleToken(
    scope: CoroutineScope,
    isRefreshingTokenState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    context: Context,
    onTokenRefreshed: (String) -> Unit,
    liveTokenState: MutableState<String?>,
) {
    // Re-entry guard: while a sheet is already pending, further taps do nothing, so at most one
    // interactive request runs at a time. The Sign-in button is also disabled while this flag is
    // true.
    if (isRefreshingTokenState.value) return
    isRefreshingTokenState.value = true
    // Clears any earlier message so an old failure is not shown next to a new attempt.
    errorTextState.value = null
    scope.launch {
        try {
            val credentialManager = CredentialManager.create(context)
            val signInOption = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build()
            val result = credentialManager.getCredential(context, request)
            val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
            val freshToken = credential.idToken
            // Setting liveToken makes the Idle branch recompose, swapping the Sign-in button for
            // the Start button.
            liveTokenState.value = freshToken
            // Hands the new token to the caller so it can be kept beyond this screen.
            onTokenRefreshed(freshToken)
        } catch (e: Exception) {
            Log.e("DinnerHost", "Google sign-in refresh failed", e)
            // The message text falls back to "unknown error" when the exception carries no
            // message.
            errorTextState.value = "Sign-in failed: ${e.message ?: "unknown error"}"
        } finally {
            // Reset in finally so that a success and a failure both re-enable the button.
            isRefreshingTokenState.value = false
        }
    }
}

/**
 * Runs one full start attempt, from the token request through to a live room, and reports
 * everything through the passed states: statusState moves Idle to RequestingToken to Connecting to
 * Connected, and returns to Idle on any failure. An auth-type error gets one silent token refresh
 * and one retry, never more. scope is used to collect room events after this function returns, so
 * the collector lives as long as that scope and not as long as this call.
 */
private suspend fun startSession(
    client: LivekitTokenClient,
    mode: String,
    explicitRoom: String?,
    onTokenRefreshed: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    errorTextState: MutableState<String?>,
    statusState: MutableState<Status>,
    liveTokenState: MutableState<String?>,
    roomNameState: MutableState<String?>,
    displayNameState: MutableState<String?>,
    roomState: MutableState<Room?>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    hostIsSpeakingState: MutableState<Boolean>,
) {
    errorTextState.value = null
    // Set before the token check so the circle shows a spinner straight away; the blank-token path
    // below sets Idle again at once.
    statusState.value = Status.RequestingToken

    val tokenForRequest = liveTokenState.value
    // Covers both null and whitespace-only tokens. For example, a token of "  " is treated the
    // same as a missing one.
    if (tokenForRequest.isNullOrBlank()) {
        errorTextState.value = "Please sign in with Google to use this feature."
        statusState.value = Status.Idle
        return
    }

    // The mode and explicitRoom values are passed through unchanged; only the token may differ
    // between this call and the retry.
    var tokenResult = client.requestToken(
        tokenForRequest,
        mode,
        explicitRoom,
    )

    // On an auth error, try a silent refresh and retry once.
    if (tokenResult is LivekitTokenClient.Result.Error &&
        (tokenResult.statusCode == 401 ||
            tokenResult.errorCode == "invalid_token" ||
            tokenResult.errorCode == "invalid_google_token" ||
            tokenResult.errorCode == "missing_authorization_bearer")
    ) {
        // Reached when the error is a 401 or one of three auth error codes, for example an error
        // with errorCode "invalid_google_token" and any status code.
        val freshToken = trySilentRefresh(context)
        if (freshToken != null) {
            liveTokenState.value = freshToken
            onTokenRefreshed(freshToken)
            // The retry's result replaces the first one, so the when below sees only the latest
            // outcome. If the silent refresh returns null, the first error stands.
            tokenResult = client.requestToken(
                freshToken,
                mode,
                explicitRoom,
            )
        }
    }

    // Only two outcomes are handled: Error, which returns to Idle, and Ok, which goes on to build
    // and connect a Room.
    when (tokenResult) {
        is LivekitTokenClient.Result.Error -> {
            // On an auth failure, clear the local token so the next render
            // shows the "sign in" button again.
            val isTokenError = tokenResult.statusCode == 401 ||
                tokenResult.errorCode == "invalid_token" ||
                tokenResult.errorCode == "invalid_google_token" ||
                tokenResult.errorCode == "missing_authorization_bearer"
            // Uses the same four-way test as the retry condition. An auth error that survived the
            // retry therefore drops the token, and the sign-in button appears again.
            if (isTokenError) {
                liveTokenState.value = null
                // Passes an empty string, not null, to tell the caller that the stored token is no
                // longer valid.
                onTokenRefreshed("")
                errorTextState.value =
                    "Your sign-in expired. Tap Sign in with Google to continue."
            } else {
                errorTextState.value =
                    "Token request failed (${tokenResult.statusCode}): " +
                        (tokenResult.message ?: tokenResult.errorCode)
            }
            // Once Idle, the Start or Sign-in button is shown again, and the error text stays
            // visible beneath the circle.
            statusState.value = Status.Idle
            return
        }
        is LivekitTokenClient.Result.Ok -> {
            // Room name and display name come from the token response. They are kept only for the
            // length of this session and are cleared when it ends.
            val resp = tokenResult.response
            roomNameState.value = resp.room
            displayNameState.value = resp.name
            // Connecting shows the spinner in the circle and a disabled End button; the back arrow
            // can already tear the session down from this point.
            statusState.value = Status.Connecting

            // On emulators, play through the media stream and swap in
            // NoAudioHandler so the SDK leaves device audio alone. Real
            // devices keep LiveKit's default audio handling.
            val isEmulator = Build.FINGERPRINT.contains("generic") ||
                Build.HARDWARE == "ranchu" ||
                Build.PRODUCT.contains("emulator")
            // The emulator test matches any of three build properties. On a match, audio plays as
            // media and NoAudioHandler is used; otherwise null falls through to a default
            // LiveKitOverrides() in the create call below.
            val overrides = if (isEmulator) {
                LiveKitOverrides(
                    audioOptions = AudioOptions(
                        audioOutputType = AudioType.MediaAudioType(),
                        audioHandler = NoAudioHandler(),
                    ),
                )
            } else {
                null
            }

            // adaptiveStream and dynacast are enabled on the room options; every other option
            // keeps the SDK default.
            val room = LiveKit.create(
                applicationContext = context.applicationContext,
                options = RoomOptions(
                    adaptiveStream = true,
                    dynacast = true,
                ),
                overrides = overrides ?: LiveKitOverrides(),
            )
            // Stored before connect so that the back arrow and the dispose handler can reach and
            // disconnect the room while connect is still pending.
            roomState.value = room

            // On real devices, switch to communication mode and route audio
            // to the speaker when nothing else is connected.
            if (!isEmulator) {
                // Communication mode is set before connect. Speakerphone is forced on only when no
                // wired headset, Bluetooth A2DP or SCO device is active.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                // Force loudspeaker when no wired headset or Bluetooth audio is connected.
                val hasHeadsetOrBt = audioManager.isWiredHeadsetOn ||
                    audioManager.isBluetoothA2dpOn ||
                    audioManager.isBluetoothScoOn
                // With any headset or Bluetooth route active, speakerphone is left as it was and
                // audio follows that route.
                if (!hasHeadsetOrBt) {
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = true
                }
            }

            try {
                // autoSubscribe makes the room subscribe to remote tracks on its own, so the host
                // agent's audio plays without any explicit subscribe call here.
                room.connect(
                    url = resp.url,
                    token = resp.token,
                    options = ConnectOptions(
                        autoSubscribe = true,
                    ),
                )
                // Explicitly turn the mic track on.
                room.localParticipant.setMicrophoneEnabled(true)

                // Setting Connected starts the 1 Hz timer and the two level-polling loops inside
                // DinnerHostScreen, because they are keyed on status.
                statusState.value = Status.Connected
                // After connecting, the same routing rule is applied once more: communication
                // mode, plus speakerphone when no headset or Bluetooth is present.
                if (!isEmulator) {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    val hasHeadsetOrBt = audioManager.isWiredHeadsetOn ||
                        audioManager.isBluetoothA2dpOn ||
                        audioManager.isBluetoothScoOn
                    if (!hasHeadsetOrBt) {
                        @Suppress("DEPRECATION")
                        audioManager.isSpeakerphoneOn = true
                    }
                }
                // Catch the case where a participant is already in the room at
                // connect time — event listeners only fire on state changes.
                room.remoteParticipants.values.firstOrNull()?.let { firstRemote ->
                    remoteParticipantState.value = firstRemote
                    // If several remote participants are present, firstOrNull picks one of them
                    // from the map's values; only that one is tracked as the host.
                    hostHasEverJoinedState.value = true
                }
                // Drive UI off Disconnected, ParticipantConnected and ParticipantDisconnected. A
                // Disconnected while this room is still current (the remote side ended it) resets
                // audio and session state as End does; either way it ends this collector.
                room.events.events
                    .onEach { event ->
                        when (event) {
                            is RoomEvent.Disconnected -> if (roomState.value === room) {
                                // onEach comes before takeWhile, so this Disconnected event is
                                // fully handled before takeWhile stops the collector. The identity
                                // check means that once End, back or a failed connect has replaced
                                // or cleared roomState, this reset is skipped and is not done a
                                // second time.
                                statusState.value = Status.Idle
                                if (!isEmulator) {
                                    runCatching {
                                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                        audioManager.mode = AudioManager.MODE_NORMAL
                                        @Suppress("DEPRECATION")
                                        audioManager.isSpeakerphoneOn = false
                                    }
                                }
                                // Clears the same fields as the End button apart from
                                // secondsSinceConnect. That counter needs no reset here, because
                                // the timer effect sets it to 0 when status leaves Connected.
                                roomState.value = null
                                roomNameState.value = null
                                remoteParticipantState.value = null
                                hostHasEverJoinedState.value = false
                                hostIsSpeakingState.value = false
                            }
                            is RoomEvent.ParticipantConnected -> {
                                Log.d("DinnerHost", "Participant joined: ${event.participant.identity}")
                                // The event's participant may be the local one, so only a
                                // RemoteParticipant replaces the tracked host. hostHasEverJoined
                                // becomes true and stays true until the session is reset.
                                if (event.participant is RemoteParticipant) {
                                    remoteParticipantState.value = event.participant as RemoteParticipant
                                    hostHasEverJoinedState.value = true
                                }
                            }
                            is RoomEvent.ParticipantDisconnected -> {
                                // Only the tracked host clears the state; other remote
                                // participants leaving change nothing. hostHasEverJoined stays
                                // true, so the helper text switches to "Your host left the room".
                                if (event.participant === remoteParticipantState.value) {
                                    remoteParticipantState.value = null
                                    hostIsSpeakingState.value = false
                                }
                            }
                            else -> Unit
                        }
                    }
                    .takeWhile { it !is RoomEvent.Disconnected }
                    .launchIn(scope)
            } catch (err: Exception) {
                // Catches failures from connect and from enabling the mic. Both leave the status
                // Idle with the error shown.
                Log.e("DinnerHost", "LiveKit connect failed", err)
                errorTextState.value = "Couldn't connect: ${err.message ?: "unknown error"}"
                statusState.value = Status.Idle
                // Disconnecting before clearing roomState stops a half-open room from outliving
                // this attempt; the dispose handler would no longer see it once roomState is null.
                room.disconnect()
                if (!isEmulator) {
                    runCatching {
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        audioManager.mode = AudioManager.MODE_NORMAL
                        @Suppress("DEPRECATION")
                        audioManager.isSpeakerphoneOn = false
                    }
                }
                // roomName and displayName keep the values from the token response here; only the
                // room reference is dropped.
                roomState.value = null
            }
        }
    }
}

/** The top bar's second line: what kind of session this is, and for a gathering its label. */
private fun modeLabel(mode: String, gatheringLabel: String): String = when (mode) {
    "interview" -> "Basic profile interview"
    "dinner-host" -> "Dinner: $gatheringLabel"
    "tea-party" -> "Tea party: $gatheringLabel"
    else -> mode
}

/**
 * Entry point for the screen. googleIdToken seeds the token state only on first composition, and
 * later values of that parameter are ignored. mode selects the labels and is passed to the token
 * request, while explicitRoom is forwarded unchanged. onTokenRefreshed receives each new token, or
 * "" when the token is found invalid. onBack is called after any live session has been torn down.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DinnerHostScreen(
    googleIdToken: String?,
    mode: String = "interview",
    explicitRoom: String? = null,
    gatheringLabel: String? = null,
    onTokenRefreshed: (String) -> Unit = {},
    onBack: () -> Unit,
) {
    // Fall back to a generic label when none (or only whitespace) is given.
    val resolvedGatheringLabel: String = gatheringLabel?.trim()?.takeIf { it.isNotBlank() }
        ?: "Agentic Gathering"
    // The context is used for Credential Manager requests, the permission check and AudioManager
    // lookups.
    val context = LocalContext.current
    // This scope launches the token and connect work and collects room events. It is cancelled
    // when the screen leaves composition, and the event collector stops with it.
    val scope = rememberCoroutineScope()
    // Remembered so the same token client is reused for every Start tap while the screen is shown.
    val client = remember { LivekitTokenClient() }
    // Drives the circle, the status line and which bottom button is shown. startSession, End, back
    // and the Disconnected handler all write to it.
    val status = remember { mutableStateOf(Status.Idle) }
    // Holds the live Room, or null. End, back, the dispose handler and the Disconnected handler
    // all read or clear it, and the Disconnected handler compares against it by identity.
    val room: MutableState<Room?> = remember { mutableStateOf(null) }
    val roomName = remember { mutableStateOf<String?>(null) }
    val displayName = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Token kept in state so it can be replaced after a refresh.
    // Initialised from [googleIdToken].
    val liveToken = remember { mutableStateOf(googleIdToken) }
    // True while the interactive sheet is pending; it disables the Sign-in button and shows a
    // small spinner inside it.
    val isRefreshingToken = remember { mutableStateOf(false) }
    // The remote participant (the host agent), if one is in the room.
    val remoteParticipant: MutableState<RemoteParticipant?> = remember { mutableStateOf(null) }
    // Stays true from the moment the agent first appears for the rest
    // of the session, even after it disconnects. Drives the distinction
    // between "never joined yet" and "joined then left".
    val hostHasEverJoined = remember { mutableStateOf(false) }
    // Written every 120 ms by the host polling loop. It turns the glow tertiary and makes "Host is
    // speaking…" the top-priority status line.
    val hostIsSpeaking = remember { mutableStateOf(false) }
    // Seconds-since-Connected counter. Drives the "host hasn't joined
    // after N seconds" hint.
    val secondsSinceConnect = remember { mutableIntStateOf(0) }

    // True while we're quietly refreshing the Google ID token using the
    // device's already-authorized account.
    val silentlyRefreshing = remember { mutableStateOf(false) }

    // On entry into the screen, if there is no token, silently try to
    // acquire one from the device's authorized Google account.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, and only when no token was passed in. While it
        // runs, silentlyRefreshing swaps the bottom buttons for a spinner.
        if (liveToken.value.isNullOrBlank()) {
            silentlyRefreshing.value = true
            try {
                val freshToken = trySilentRefresh(context)
                if (freshToken != null) {
                    liveToken.value = freshToken
                    onTokenRefreshed(freshToken)
                }
            } finally {
                silentlyRefreshing.value = false
            }
        }
    }

    // Only a denial is handled, by showing an error. A grant simply closes the dialog, and the
    // session starts on the next tap of Start.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            errorText.value = "Microphone permission is required to talk to the host."
            status.value = Status.Idle
        }
    }

    // 1 Hz timer while Connected. Restarts when status flips so the
    // counter resets cleanly for each new session.
    LaunchedEffect(status.value) {
        // Any status other than Connected holds the counter at 0 and ends the effect, so each new
        // Connected period counts up from 0.
        if (status.value != Status.Connected) {
            secondsSinceConnect.intValue = 0
            return@LaunchedEffect
        }
        secondsSinceConnect.intValue = 0
        while (true) {
            // The counter reaches 15 after about fifteen seconds, which is when the "host hasn't
            // joined yet" hint replaces the mic-level text.
            delay(1000)
            secondsSinceConnect.intValue += 1
        }
    }

    // room.value is read at dispose time, so whichever Room is current when the screen leaves
    // composition (system back included) gets disconnected and its audio routing reset.
    DisposableEffect(Unit) {
        // Only runs when a room is still set. In that case it disconnects the room and resets the
        // audio mode and speakerphone without the emulator check used elsewhere.
        onDispose {
            room.value?.let {
                it.disconnect()
                runCatching {
                    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    am.mode = AudioManager.MODE_NORMAL
                    @Suppress("DEPRECATION")
                    am.isSpeakerphoneOn = false
                }
            }
        }
    }

    // The top bar's back arrow either tears the session down first or leaves at once; the body
    // shows the circle, status lines, error text and the action button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Dinner with the host")
                        Text(
                            text = modeLabel(mode, resolvedGatheringLabel),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (status.value == Status.Connected ||
                                status.value == Status.Connecting
                            ) {
                                // Used for Connecting and Connected. Mic-off and disconnect run
                                // inside runCatching, so onBack is still reached if either throws.
                                scope.launch {
                                    runCatching {
                                        room.value?.localParticipant?.setMicrophoneEnabled(false)
                                        room.value?.disconnect()
                                    }
                                    runCatching {
                                        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                        am.mode = AudioManager.MODE_NORMAL
                                        @Suppress("DEPRECATION")
                                        am.isSpeakerphoneOn = false
                                    }
                                    // The same reset as the End button, so a later visit to this
                                    // screen would not find stale state if these states outlive
                                    // this instance.
                                    room.value = null
                                    roomName.value = null
                                    status.value = Status.Idle
                                    remoteParticipant.value = null
                                    hostHasEverJoined.value = false
                                    hostIsSpeaking.value = false
                                    secondsSinceConnect.intValue = 0
                                    // Called only after the reset above; in RequestingToken or
                                    // Idle, onBack is called directly with no teardown.
                                    onBack()
                                }
                            } else {
                                onBack()
                            }
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Microphone live-feed driver. Polled every ~100ms while connected
            // so the visualizer shows what the user's voice is doing.
            val micLevel = remember { Animatable(0f) }
            // Host amplitude, from 0 to 1, filled by the host polling loop below. The glow takes
            // whichever of this and micLevel is larger.
            val hostAmplitude = remember { Animatable(0f) }

            val localParticipant = room.value?.localParticipant
            // Keyed on the local participant and status, so the loop starts once a room exists and
            // status is Connected. The while test reads status.value directly and ends the loop as
            // soon as status changes.
            LaunchedEffect(localParticipant, status.value) {
                val lp = localParticipant ?: return@LaunchedEffect
                while (status.value == Status.Connected) {
                    delay(100)
                    // The raw level is scaled by 3 and clamped: for example, an audioLevel of 0.2
                    // gives a target of 0.6, and anything from about 0.33 up gives 1.0.
                    val level = lp.audioLevel.toDouble()
                    // Instant attack, gentle decay — mirrors real VU meters.
                    val target = (level * 3.0).coerceIn(0.0, 1.0).toFloat()
                    // A rising level is applied at once, in a single step.
                    if (target > micLevel.value) {
                        micLevel.snapTo(target)
                    } else {
                        // A falling level drops by 15% each 100 ms tick, but never below the new
                        // target: for example, 0.6 with a target of 0 becomes 0.51 and then
                        // 0.4335.
                        micLevel.snapTo((micLevel.value * 0.85f).coerceAtLeast(target))
                    }
                }
            }

            // Host speaking-activity driver. Polls the remote participant and
            // drives the amplitude animatable. Slower decay than mic so the
            // user sees the ring-out between word ends.
            val participant = remoteParticipant.value
            // Restarts whenever the tracked host changes or status changes, and does nothing while
            // no host is tracked.
            LaunchedEffect(participant, status.value) {
                val r = remoteParticipant.value ?: return@LaunchedEffect
                while (status.value == Status.Connected) {
                    delay(120)
                    val speaking = r.isSpeaking
                    hostIsSpeaking.value = speaking
                    // The level counts only while the host is marked as speaking and is clamped to
                    // 0..1. A silent host gives a target of 0, so the amplitude decays.
                    val target = if (speaking) r.audioLevel.coerceIn(0f, 1f) else 0f
                    if (target > hostAmplitude.value) {
                        hostAmplitude.snapTo(target)
                    } else {
                        // Decays by 10% per 120 ms tick: for example, 0.8 becomes 0.72 and then
                        // 0.648, slower than the mic meter.
                        hostAmplitude.snapTo((hostAmplitude.value * 0.9f).coerceAtLeast(target))
                    }
                }
            }

            // Circle that breathes with whichever side is loudest.
            Box(
                modifier = Modifier.size(220.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The glow ring is drawn only while Connected, so whatever levels remain after a
                // session ends are not shown.
                if (status.value == Status.Connected) {
                    val amp = maxOf(micLevel.value, hostAmplitude.value)
                    // Size grows linearly from 160 dp at silence to 220 dp at full level, which
                    // fills the enclosing 220 dp box: for example, an amp of 0.5 gives 190 dp.
                    val glowSize = 160.dp + (60.dp * amp)
                    // Opacity runs from 0.1 at silence to 0.45 at full level: for example, an amp
                    // of 0.5 gives 0.275.
                    val glowAlpha = (0.35f * amp + 0.1f)
                    // Tertiary while the host speaks, primary otherwise, which covers the user
                    // talking and silence alike.
                    val glowColor = if (hostIsSpeaking.value)
                        MaterialTheme.colorScheme.tertiary
                    else
                        MaterialTheme.colorScheme.primary
                    Box(
                        modifier = Modifier
                            .size(glowSize)
                            .clip(CircleShape)
                            .background(glowColor.copy(alpha = glowAlpha)),
                    )
                }
                // The inner disc's color tracks the status; RequestingToken and Connecting share
                // one look, as they do in the icon choice below.
                val bg = when (status.value) {
                    Status.Idle -> MaterialTheme.colorScheme.surfaceVariant
                    Status.RequestingToken, Status.Connecting -> MaterialTheme.colorScheme.tertiaryContainer
                    Status.Connected -> MaterialTheme.colorScheme.primaryContainer
                }
                Box(
                    modifier = Modifier
                        .size(160.dp)
                        .clip(CircleShape)
                        .background(bg),
                    contentAlignment = Alignment.Center,
                ) {
                    when (status.value) {
                        Status.Idle -> Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Status.RequestingToken, Status.Connecting -> CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                        )
                        Status.Connected -> Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))

            // Status line that reflects who's actually in the conversation
            // right now. Host speaking takes precedence over mic level.
            val youAreSpeaking = micLevel.value > 0.05f
            // In Idle, the gathering wording is used for both tea-party and dinner-host. The Start
            // button text below uses it only for tea-party.
            val statusLabel = when (status.value) {
                Status.Idle -> if (mode == "tea-party" || mode == "dinner-host") {
                    "Tap Start to join $resolvedGatheringLabel."
                } else {
                    "Tap Start, then say hello to your host."
                }
                Status.RequestingToken -> "Signing you in…"
                Status.Connecting -> "Connecting…"
                // The order decides precedence: the host speaking beats the user speaking, which
                // beats waiting for the host. youAreSpeaking needs micLevel above 0.05, which is a
                // raw audioLevel of roughly 0.017 after the 3× scale.
                Status.Connected -> when {
                    hostIsSpeaking.value -> "Host is speaking…"
                    youAreSpeaking -> "Listening to you…"
                    !hostHasEverJoined.value -> "Waiting for your host to join…"
                    else -> "Connected — say hello when you're ready."
                }
            }
            Text(
                text = statusLabel,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Medium,
            )

            // Small strip while Connected: shows the live mic-level so
            // the user can confirm the mic pipeline is alive, plus a
            // hint if the host hasn't joined within 15 s of connecting.
            if (status.value == Status.Connected) {
                // Shows the meter as a whole percentage: for example, a micLevel of 0.4335 is
                // shown as "43".
                val micPct = "%.0f".format(micLevel.value * 100)
                // Checked top to bottom: the 15-second hint comes first, then "connecting" while
                // the host has never appeared, then "left" once it appeared and is gone, and the
                // mic-level text otherwise.
                val helper = when {
                    !hostHasEverJoined.value && secondsSinceConnect.intValue >= 15 ->
                        "Your host hasn't joined yet. If this persists, tap End and try again."
                    !hostHasEverJoined.value ->
                        "Mic is live ($micPct%) — your host is connecting."
                    hostHasEverJoined.value && remoteParticipant.value == null ->
                        "Your host left the room. Tap End and rejoin to reconnect."
                    else ->
                        "Mic: $micPct% · audio is on speakerphone."
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = helper,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }

            // Shown in any status until a new attempt clears it. Sign-in and startSession each
            // reset it to null when they begin.
            errorText.value?.let { msg ->
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(modifier = Modifier.height(40.dp))

            // Idle shows a sign-in or start action; every other status shows the End button, which
            // is enabled only once Connected.
            when (status.value) {
                Status.Idle -> {
                    when {
                        // A silent token fetch in progress comes first and hides both buttons, so
                        // Start cannot be tapped before the fetch settles.
                        silentlyRefreshing.value ->
                            CircularProgressIndicator(modifier = Modifier.size(28.dp))

                        // A blank or missing token means the interactive sign-in must run before
                        // Start is offered.
                        liveToken.value.isNullOrBlank() ->
                            // No token: show the sign-in button.
                            Button(
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                                onClick = {
                                    refreshGoogleToken(
                                        scope = scope,
                                        isRefreshingTokenState = isRefreshingToken,
                                        errorTextState = errorText,
                                        context = context,
                                        onTokenRefreshed = onTokenRefreshed,
                                        liveTokenState = liveToken,
                                    )
                                },
                                enabled = !isRefreshingToken.value,
                            ) {
                                if (isRefreshingToken.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text(
                                        text = "Sign in with Google",
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }.also {
                                // Button returns Unit, so also simply emits this spacer and
                                // caption right after the button in the same column.
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "We'll use this to verify you're a registered Sponic guest.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }

                        else ->
                            Button(
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                                onClick = {
                                    if (!hasMicPermission(context)) {
                                        // Without the permission, the tap only asks for it; no
                                        // token request is made on this tap.
                                        micPermissionLauncher.launch(
                                            Manifest.permission.RECORD_AUDIO,
                                        )
                                        return@Button
                                    }
                                    // Request a room token and connect.
                                    scope.launch {
                                        // Runs in the screen scope, so leaving the screen cancels
                                        // an attempt that is still in progress.
                                        startSession(
                                            client = client,
                                            mode = mode,
                                            explicitRoom = explicitRoom,
                                            onTokenRefreshed = onTokenRefreshed,
                                            context = context,
                                            scope = scope,
                                            errorTextState = errorText,
                                            statusState = status,
                                            liveTokenState = liveToken,
                                            roomNameState = roomName,
                                            displayNameState = displayName,
                                            roomState = room,
                                            remoteParticipantState = remoteParticipant,
                                            hostHasEverJoinedState = hostHasEverJoined,
                                            hostIsSpeakingState = hostIsSpeaking,
                                        )
                                    }
                                },
                            ) {
                                // Only tea-party gets the gathering name on the button;
                                // dinner-host and interview both read "Start Dinner".
                                Text(
                                    text = if (mode == "tea-party") {
                                        "Join $resolvedGatheringLabel"
                                    } else {
                                        "Start Dinner"
                                    },
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                    }
                }
                else -> {
                    // Shown during RequestingToken and Connecting as well, but disabled until
                    // status is Connected.
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        onClick = {
                            scope.launch {
                                // Mic-off and disconnect failures are only logged; the finally
                                // block below resets the state in every case.
                                try {
                                    room.value?.localParticipant?.setMicrophoneEnabled(false)
                                    room.value?.disconnect()
                                } catch (err: Exception) {
                                    Log.e("DinnerHost", "stop failed", err)
                                } finally {
                                    // Recomputes the same three-property emulator test used in
                                    // startSession, so audio routing is reset only where
                                    // startSession changed it.
                                    val isEmulator = Build.FINGERPRINT.contains("generic") ||
                                        Build.HARDWARE == "ranchu" ||
                                        Build.PRODUCT.contains("emulator")
                                    // Let the speaker go back to the earpiece / Bluetooth.
                                    if (!isEmulator) {
                                        runCatching {
                                            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                            am.mode = AudioManager.MODE_NORMAL
                                            @Suppress("DEPRECATION")
                                            am.isSpeakerphoneOn = false
                                        }
                                    }
                                    // Clearing room.value here means the Disconnected handler's
                                    // identity check fails for this room, so it does not repeat
                                    // the reset.
                                    room.value = null
                                    roomName.value = null
                                    status.value = Status.Idle
                                    remoteParticipant.value = null
                                    hostHasEverJoined.value = false
                                    hostIsSpeaking.value = false
                                    secondsSinceConnect.intValue = 0
                                }
                            }
                        },
                        enabled = status.value == Status.Connected,
                    ) {
                        Text("End Dinner")
                    }
                }
            }
        }
    }
}
