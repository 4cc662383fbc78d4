/*
 * Keeps the app's navigation and signed-in session in one composable. A `screen` value picks which
 * screen is drawn, and each screen's callbacks either change that value or update the shared user
 * state. Name, photo, language, ID token and the interview flag start from the constructor values
 * and preferences. Changes reported by screens are written back to SharedPreferences. One
 * SubtitleClient exists per server URL; it is given the current token and disconnected when it is
 * replaced or leaves composition. Effects keyed on `screen` poll server status while Settings is
 * open, and fetch host status and gatherings each time Home is shown with a token.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.peldanor.sponic.audio.AudioDeviceManager
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.network.MyGatheringsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.DinnerHostScreen
import com.peldanor.sponic.ui.screens.HomeScreen
import com.peldanor.sponic.ui.screens.LobbyListScreen
import com.peldanor.sponic.ui.screens.LoginScreen
import com.peldanor.sponic.ui.screens.MediaScreen
import com.peldanor.sponic.ui.screens.ProfileScreen
import com.peldanor.sponic.ui.screens.RecordingsScreen
import com.peldanor.sponic.ui.screens.SettingsScreen
import com.peldanor.sponic.ui.screens.SubtitleScreen
import com.peldanor.sponic.ui.screens.TranscriptScreen
import com.peldanor.sponic.ui.screens.TranslationHistoryScreen
import kotlinx.coroutines.delay

/**
 * The constructor values only seed the state that Content remembers on first composition; after
 * that Content's own state is what screens read and change.
 */
class MainActivityContent(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val initialScreen: Screen,
    private val savedName: String?,
    private val savedPhoto: String?,
    private val savedLang: String?,
    private val defaultLang: Language,
) {
    @Composable
    fun Content() {
        // Assigning `screen` from any callback below recomposes the `when` and swaps the visible
        // screen. It also restarts the two effects keyed on it.
        var screen by remember { mutableStateOf(initialScreen) }
        var userName by remember { mutableStateOf(savedName ?: "") }
        var userPhoto by remember { mutableStateOf(savedPhoto) }
        // A missing saved code, or one that matches no entry in Language.ALL, falls back to
        // `defaultLang`.
        var language by remember {
            mutableStateOf(
                savedLang?.let { Language.ALL.find { l -> l.code == it } } ?: defaultLang
            )
        }
        var serverStatus by remember { mutableStateOf<ServerStatus?>(null) }
        var googleIdToken by remember { mutableStateOf(prefs.getString(ProfileKeys.GOOGLE_ID_TOKEN, null)) }
        // Only a stored true is restored; a stored false or a missing key both start as null,
        // meaning unknown until Home's host-status fetch sets a real value.
        var hasCompletedInterview by remember { mutableStateOf<Boolean?>(if (prefs.getBoolean("has_completed_interview", false)) true else null) }

        // The getString default covers a missing key, and the elvis covers a key stored as null,
        // so `serverUrl` is never null.
        var serverUrl by remember {
            mutableStateOf(
                prefs.getString("server_url", "https://subs.service.example") ?: "https://subs.service.example"
            )
        }
        // Keyed on `serverUrl`, so saving a URL in Settings builds a new client, and every screen
        // that takes `client` gets that new one on the next recomposition.
        val client = remember(serverUrl) {
            SubtitleClient(serverUrl)
        }
        // Runs when the key changes or Content leaves composition, so a replaced client is
        // disconnected instead of staying open beside its successor.
        DisposableEffect(client) {
            onDispose { client.disconnect() }
        }
        // Reapplies the token to every new client and every token change. The login, logout and
        // refresh callbacks also call setIdToken directly, so the client has the token before this
        // effect gets to run.
        LaunchedEffect(client, googleIdToken) {
            client.setIdToken(googleIdToken)
        }

        var audioSettings by remember {
            mutableStateOf(activity.loadAudioSettings(prefs))
        }
        // Created once and also stored on the activity as `deviceManager`, so the activity and
        // Settings work with the same instance.
        val devMgr = remember {
            AudioDeviceManager(activity).also { activity.deviceManager = it }
        }
        // collectAsState turns the manager's device flows into state, so Settings redraws when the
        // device list or selection changes.
        val devices = devMgr.devices.collectAsState()
        val selectedDevice = devMgr.selectedDevice.collectAsState()

        // Keyed on screen, so leaving Settings cancels this loop at its next delay; the server is
        // polled every 30 seconds only while Settings is shown. Keyed on client too, so a server
        // URL applied in Settings is polled at once instead of the old server.
        LaunchedEffect(screen, client) {
            // On any other screen the effect ends at once; it starts again when `screen` next
            // changes.
            if (screen !is Screen.Settings) return@LaunchedEffect
            while (true) {
                try {
                    val resp = client.fetchStatus()
                    serverStatus = resp.status
                } catch (_: Exception) {
                    // A failed fetch clears the status so Home does not show the last known value;
                    // the loop carries on and retries after the delay.
                    serverStatus = null
                }
                // The delay is where cancellation from a screen or client change takes effect.
                delay(30_000)
            }
        }

        var myGatherings by remember { mutableStateOf<List<MyGatheringsClient.Gathering>>(emptyList()) }
        // Runs each time Home is entered or the token changes. With no token nothing is fetched,
        // and the previous gatherings list stays as it was. This effect is not keyed on `client`,
        // so it uses whichever client is current when it starts.
        LaunchedEffect(screen, googleIdToken) {
            if (screen !is Screen.Home) return@LaunchedEffect
            val token = googleIdToken ?: return@LaunchedEffect
            try {
                val resp = client.fetchHostStatus(token)
                hasCompletedInterview = resp.has_completed_interview
                // Caches the answer for the next start, though only a stored true is read back
                // there.
                prefs.edit().putBoolean("has_completed_interview", resp.has_completed_interview).apply()
            } catch (_: Exception) {}
            // Any failure here shows an empty list rather than keeping old gatherings.
            myGatherings = try { client.fetchMyGatherings(token) } catch (_: Exception) { emptyList() }
        }

        when (val current = screen) {
            is Screen.Login -> {
                LoginScreen { name, photo, idToken, payload ->
                    userName = name
                    userPhoto = photo
                    googleIdToken = idToken
                    // Resets the flag to unknown so the previous account's answer is not shown;
                    // Home refetches it with the new token.
                    hasCompletedInterview = null
                    client.setIdToken(idToken)
                    // Every field from this sign-in goes into one editor and is written by a
                    // single apply.
                    val editor = prefs.edit()
                        .putString(ProfileKeys.USER_NAME, name)
                        .putString("user_lang", language.code)
                        .putString(ProfileKeys.USER_PHOTO, photo)
                    // A null token adds no put for that key, so whatever token is already stored
                    // stays.
                    if (idToken != null) {
                        editor.putString(ProfileKeys.GOOGLE_ID_TOKEN, idToken)
                    }
                    val email = payload?.email
                    if (!email.isNullOrBlank()) {
                        editor.putString(ProfileKeys.USER_EMAIL, email)
                    }
                    // Seed the profile First/Last fields from the Google
                    // account on sign-in, only if the user hasn't set their
                    // own names yet.
                    val existingFirst = prefs.getString(ProfileKeys.PROFILE_FIRST_NAME, "") ?: ""
                    val existingLast = prefs.getString(ProfileKeys.PROFILE_LAST_NAME, "") ?: ""
                    val given = payload?.givenName
                    val family = payload?.familyName
                    if (existingFirst.isBlank() && !given.isNullOrBlank()) {
                        editor.putString(ProfileKeys.PROFILE_FIRST_NAME, given)
                    }
                    if (existingLast.isBlank() && !family.isNullOrBlank()) {
                        editor.putString(ProfileKeys.PROFILE_LAST_NAME, family)
                    }
                    editor.apply()
                    // Entering Home with the new token triggers the host-status and gatherings
                    // effect above.
                    screen = Screen.Home
                }
            }
            is Screen.Home -> {
                // Joining a gathering without a room name falls back to "gathering-" plus its id,
                // e.g. id 7 gives "gathering-7". Logout's clear() removes every key in these
                // preferences, including server URL, language and profile. The in-memory
                // `serverUrl`, `language` and `audioSettings` keep their values until the state is
                // rebuilt.
                HomeScreen(
                    userName = userName,
                    userPhoto = userPhoto,
                    language = language,
                    serverStatus = serverStatus,
                    hasCompletedInterview = hasCompletedInterview,
                    myGatherings = myGatherings,
                    onModeSelected = { mode ->
                        screen = Screen.Active(mode)
                    },
                    onRecordingsClick = { screen = Screen.Recordings },
                    onSettingsClick = { screen = Screen.Settings },
                    onProfileClick = { screen = Screen.Profile },
                    onDinnerHostClick = { screen = Screen.DinnerHost("interview", null) },
                    onGatheringClick = { screen = Screen.LobbyList },
                    onJoinGathering = { g ->
                        val room = g.livekit_room_name ?: "gathering-${g.id}"
                        screen = Screen.DinnerHost("dinner-host", room = room, gatheringLabel = g.label)
                    },
                    onTranscriptClick = { screen = Screen.Transcript },
                    onMediaClick = { screen = Screen.Media },
                    onLogout = {
                        prefs.edit().clear().apply()
                        userName = ""
                        userPhoto = null
                        googleIdToken = null
                        hasCompletedInterview = null
                        client.setIdToken(null)
                        screen = Screen.Login
                    },
                )
            }
            is Screen.DinnerHost -> {
                // A refreshed token is pushed to three places in one go: state, the client and
                // preferences. Later screens and the next app start then use it.
                DinnerHostScreen(
                    googleIdToken = googleIdToken,
                    mode = current.mode,
                    explicitRoom = current.room,
                    gatheringLabel = current.gatheringLabel,
                    onTokenRefreshed = { newToken ->
                        googleIdToken = newToken
                        client.setIdToken(newToken)
                        prefs.edit().putString(ProfileKeys.GOOGLE_ID_TOKEN, newToken).apply()
                    },
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.Active -> {
                // Each audio change is applied to state and saved at once, so Settings and later
                // sessions see the same values.
                SubtitleScreen(
                    mode = current.mode,
                    language = language,
                    userName = userName,
                    client = client,
                    audioSettings = audioSettings,
                    onAudioSettingsChange = {
                        audioSettings = it
                        activity.saveAudioSettings(prefs, it)
                    },
                    onViewTranslations = { screen = Screen.TranslationHistory },
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.TranslationHistory -> {
                // Shares the current client, so history comes from whichever server URL is active.
                TranslationHistoryScreen(
                    client = client,
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.Recordings -> {
                // Only needs a way back to Home.
                RecordingsScreen(
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.Media -> {
                // Only needs a way back to Home.
                MediaScreen(
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.Settings -> {
                // The URL is saved before `serverUrl` changes. The state change then rebuilds the
                // client and restarts the polling effect against the new server. Language is saved
                // the moment it is picked.
                SettingsScreen(
                    settings = audioSettings,
                    devices = devices.value,
                    selectedDevice = selectedDevice.value,
                    language = language,
                    serverUrl = serverUrl,
                    onSettingsChange = {
                        audioSettings = it
                        activity.saveAudioSettings(prefs, it)
                    },
                    onDeviceSelect = devMgr::selectDevice,
                    onLanguageSelect = {
                        language = it
                        prefs.edit().putString("user_lang", it.code).apply()
                    },
                    onServerUrlSave = { url ->
                        prefs.edit().putString("server_url", url).apply()
                        serverUrl = url
                    },
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.Transcript -> {
                // Starting an interview here opens the same DinnerHost mode as Home's host button,
                // with no explicit room.
                TranscriptScreen(
                    googleIdToken = googleIdToken,
                    onStartInterview = { screen = Screen.DinnerHost("interview", null) },
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.LobbyList -> {
                // Uses the same room fallback as Home's join and the same three-way token update
                // as DinnerHost.
                LobbyListScreen(
                    googleIdToken = googleIdToken,
                    onJoin = { g ->
                        screen = Screen.DinnerHost(
                            mode = "dinner-host",
                            room = g.livekit_room_name ?: "gathering-${g.id}",
                            gatheringLabel = g.label,
                        )
                    },
                    onTokenRefreshed = { newToken ->
                        googleIdToken = newToken
                        client.setIdToken(newToken)
                        prefs.edit().putString(ProfileKeys.GOOGLE_ID_TOKEN, newToken).apply()
                    },
                    onBack = { screen = Screen.Home },
                )
            }
            is Screen.Profile -> {
                // These are read from preferences on every recomposition of this branch, so values
                // saved through onProfileSaved show up without extra state.
                val email = prefs.getString(ProfileKeys.USER_EMAIL, "") ?: ""
                // Passes the current header name along with preferences when building the profile
                // to edit.
                val loaded = activity.loadProfile(prefs, userName)
                // ifEmpty only checks for an empty string: a display name of "" with first name
                // "Ana" gives "Ana", but a display name of spaces is kept as is. List fields are
                // stored comma-joined, e.g. ["vegan","halal"] becomes "vegan,halal", and an empty
                // list becomes "".
                ProfileScreen(
                    userName = userName,
                    userPhoto = userPhoto,
                    userEmail = email,
                    initialProfile = loaded,
                    googleIdToken = googleIdToken,
                    onProfileSaved = { profile ->
                        // Header name: display name if set, else first name.
                        userName = profile.displayName.ifEmpty { profile.firstName }
                        prefs.edit()
                            .putString(ProfileKeys.USER_NAME, userName)
                            // Names and primary phone
                            .putString(ProfileKeys.PROFILE_FIRST_NAME, profile.firstName)
                            .putString(ProfileKeys.PROFILE_LAST_NAME, profile.lastName)
                            .putString(ProfileKeys.PROFILE_DISPLAY_NAME, profile.displayName)
                            .putString(ProfileKeys.PROFILE_PHONE, profile.phone)
                            // Further contacts
                            .putString(ProfileKeys.PROFILE_PHONE2, profile.phone2)
                            .putString(ProfileKeys.PROFILE_WHATSAPP, profile.whatsapp)
                            // Personal info
                            .putString(ProfileKeys.PROFILE_GENDER, profile.gender)
                            .putString(ProfileKeys.PROFILE_BIO, profile.bio)
                            .putString(ProfileKeys.PROFILE_PERSONAL_URL, profile.personalUrl)
                            .putString(ProfileKeys.PROFILE_JOB_TITLE, profile.jobTitle)
                            .putString(ProfileKeys.PROFILE_NATIONALITY, profile.nationality)
                            // Location
                            .putString(ProfileKeys.PROFILE_LOCATION_BASE, profile.locationBase)
                            // Birthday and socials
                            .putString(ProfileKeys.PROFILE_BIRTHDAY, profile.birthday)
                            .putString(ProfileKeys.PROFILE_INSTAGRAM, profile.instagram)
                            .putString(ProfileKeys.PROFILE_TELEGRAM, profile.telegram)
                            .putString(ProfileKeys.PROFILE_FACEBOOK, profile.facebook)
                            // Food
                            .putString(ProfileKeys.PROFILE_DIETARY_PREFS, profile.dietaryPreferences.joinToString(","))
                            .putString(ProfileKeys.PROFILE_DIETARY_OTHER, profile.dietaryOther)
                            .putString(ProfileKeys.PROFILE_ALLERGIES, profile.allergies.joinToString(","))
                            .putString(ProfileKeys.PROFILE_ALLERGIES_OTHER, profile.allergiesOther)
                            // Music, fitness and interests
                            .putString(ProfileKeys.PROFILE_MUSICAL_PREFERENCES, profile.musicalPreferences)
                            .putString(ProfileKeys.PROFILE_FITNESS_GOALS, profile.fitnessGoals)
                            .putString(ProfileKeys.PROFILE_FITNESS_PREFERENCES, profile.fitnessPreferences)
                            .putString(ProfileKeys.PROFILE_INTEREST_AREAS, profile.interestAreas.joinToString(","))
                            .apply()
                    },
                    onBack = { screen = Screen.Home },
                    onRedoInterview = { screen = Screen.DinnerHost("interview", null) },
                )
            }
        }
    }
}
