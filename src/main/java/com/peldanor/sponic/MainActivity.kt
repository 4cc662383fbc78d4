/*
 * Starts the app from its one private prefs file. onCreate reads the saved name, photo and
 * language, picks the start screen and a default language from the device locale, and passes these
 * with the prefs to MainActivityContent, which renders the Compose tree. MainActivityContent
 * stores the AudioDeviceManager it creates back in deviceManager, so onDestroy can release it
 * along with the activity. Audio settings and the profile are read from and written to the same
 * prefs, and any missing key falls back to a default.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.peldanor.sponic.audio.AudioDeviceManager
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.ui.screens.ProfileFormState
import java.util.Locale

/** The app's one activity: reads the startup values from prefs and shows MainActivityContent. */
class MainActivity : ComponentActivity() {

    /** Set by MainActivityContent when it creates the manager; released with the activity. */
    var deviceManager: AudioDeviceManager? = null

    /**
     * A missing or blank saved name means no one has signed in, so the app starts at Login; any
     * other name goes straight to Home.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val savedName = prefs.getString(ProfileKeys.USER_NAME, null)
        // Matches the device locale's language code against Language.ALL. A device in French gets
        // French, while a device in Swedish, which is not listed, falls back to the first entry,
        // English.
        val defaultLang = Language.ALL.find { it.code == Locale.getDefault().language } ?: Language.ALL.first()
        val content = MainActivityContent(
            prefs = prefs,
            activity = this,
            initialScreen = if (savedName.isNullOrBlank()) Screen.Login else Screen.Home,
            savedName = savedName,
            savedPhoto = prefs.getString(ProfileKeys.USER_PHOTO, null),
            savedLang = prefs.getString("user_lang", null),
            defaultLang = defaultLang,
        )
        setContent { MaterialTheme { content.Content() } }
    }

    /**
     * Releases the device manager before super and clears the field, so a later call cannot
     * release it twice.
     */
    override fun onDestroy() {
        deviceManager?.release()
        deviceManager = null
        super.onDestroy()
    }

    /**
     * Each key absent from prefs takes the matching AudioSettings default, so a fresh install
     * reads gain 1.0, 44100 Hz, noise suppression and local recording on, and cloud sync off.
     */
    fun loadAudioSettings(prefs: SharedPreferences): AudioSettings {
        val defaults = AudioSettings()
        return AudioSettings(
            gain = prefs.getFloat(AUDIO_GAIN, defaults.gain),
            sampleRate = prefs.getInt(AUDIO_SAMPLE_RATE, defaults.sampleRate),
            noiseSuppression = prefs.getBoolean(AUDIO_NOISE_SUPPRESSION, defaults.noiseSuppression),
            localRecording = prefs.getBoolean(AUDIO_LOCAL_RECORDING, defaults.localRecording),
            cloudSync = prefs.getBoolean(AUDIO_CLOUD_SYNC, defaults.cloudSync),
        )
    }

    /**
     * All five values go into one editor, so they are applied together; apply updates the
     * in-memory prefs at once and writes to disk in the background.
     */
    fun saveAudioSettings(prefs: SharedPreferences, settings: AudioSettings) {
        prefs.edit()
            .putFloat(AUDIO_GAIN, settings.gain)
            .putInt(AUDIO_SAMPLE_RATE, settings.sampleRate)
            .putBoolean(AUDIO_NOISE_SUPPRESSION, settings.noiseSuppression)
            .putBoolean(AUDIO_LOCAL_RECORDING, settings.localRecording)
            .putBoolean(AUDIO_CLOUD_SYNC, settings.cloudSync)
            .apply()
    }

    /** The profile as MainActivityContent saves it; lists are stored comma-joined. */
    fun loadProfile(prefs: SharedPreferences, userName: String): ProfileFormState {
        fun get(key: String) = prefs.getString(key, "") ?: ""
        // Blank pieces are dropped, so a missing key gives an empty list and "a,,b" gives [a, b];
        // pieces are not trimmed, so "a, b" keeps the space in " b".
        fun list(key: String) = get(key).split(",").filter { it.isNotBlank() }
        // firstName falls back to the signed-in name only when its key was never saved; a saved
        // empty string stays empty.
        return ProfileFormState(
            firstName = prefs.getString(ProfileKeys.PROFILE_FIRST_NAME, null) ?: userName,
            lastName = get(ProfileKeys.PROFILE_LAST_NAME),
            displayName = get(ProfileKeys.PROFILE_DISPLAY_NAME),
            email = get(ProfileKeys.USER_EMAIL),
            phone = get(ProfileKeys.PROFILE_PHONE),
            phone2 = get(ProfileKeys.PROFILE_PHONE2),
            whatsapp = get(ProfileKeys.PROFILE_WHATSAPP),
            gender = get(ProfileKeys.PROFILE_GENDER),
            bio = get(ProfileKeys.PROFILE_BIO),
            personalUrl = get(ProfileKeys.PROFILE_PERSONAL_URL),
            jobTitle = get(ProfileKeys.PROFILE_JOB_TITLE),
            nationality = get(ProfileKeys.PROFILE_NATIONALITY),
            locationBase = get(ProfileKeys.PROFILE_LOCATION_BASE),
            birthday = get(ProfileKeys.PROFILE_BIRTHDAY),
            instagram = get(ProfileKeys.PROFILE_INSTAGRAM),
            telegram = get(ProfileKeys.PROFILE_TELEGRAM),
            facebook = get(ProfileKeys.PROFILE_FACEBOOK),
            dietaryPreferences = list(ProfileKeys.PROFILE_DIETARY_PREFS),
            dietaryOther = get(ProfileKeys.PROFILE_DIETARY_OTHER),
            allergies = list(ProfileKeys.PROFILE_ALLERGIES),
            allergiesOther = get(ProfileKeys.PROFILE_ALLERGIES_OTHER),
            musicalPreferences = get(ProfileKeys.PROFILE_MUSICAL_PREFERENCES),
            fitnessGoals = get(ProfileKeys.PROFILE_FITNESS_GOALS),
            fitnessPreferences = get(ProfileKeys.PROFILE_FITNESS_PREFERENCES),
            interestAreas = list(ProfileKeys.PROFILE_INTEREST_AREAS),
        )
    }

    companion object {
        /** The one SharedPreferences file of the app. */
        const val PREFS_NAME = "sponic_prefs"
        private const val AUDIO_GAIN = "audio_gain"
        private const val AUDIO_SAMPLE_RATE = "audio_sample_rate"
        private const val AUDIO_NOISE_SUPPRESSION = "audio_noise_suppression"
        private const val AUDIO_LOCAL_RECORDING = "audio_local_recording"
        private const val AUDIO_CLOUD_SYNC = "audio_cloud_sync"
    }
}
