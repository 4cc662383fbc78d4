/*
 * Fills a user's recordings folder on disk with .m4a files and their Gson .json metadata, and
 * registers the audio with Robolectric's ShadowMediaPlayer. It then checks the Recordings list and
 * the Media player, both opened from the account menu. Recordings are listed newest first with
 * duration, size and sync status. Another user's folder and unreadable metadata stay out. Media
 * plays one file at a time, stops on a second tap or when the clip ends, and reports a file the
 * player cannot open.
 */
package com.peldanor.sponic

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.peldanor.sponic.audio.RecordingsStorage
import com.peldanor.sponic.model.Recording
import com.peldanor.sponic.model.SyncStatus
import com.peldanor.sponic.standin.StandInCredentialProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

/** The signed-in user's recordings (Recordings) and their audio files (Media). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RecordingsMediaTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Parsed in the JVM's default time zone. The list expects the same "yyyy-MM-dd HH:mm" text
     * back.
     */
    private val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    /**
     * 75 s is expected as 1:15 and 12595 bytes as 12.3 KB (12595 / 1024 = 12.30). SYNCED is set
     * here, while newer keeps the Recording default, which the list expects as PENDING.
     */
    private val older = Recording("r1", "sponic_20250301_091500_en_Ada.m4a", "Ada", "en", at.parse("2025-03-01 09:15")!!.time,
        durationSeconds = 75, fileSizeBytes = 12595, syncStatus = SyncStatus.SYNCED)
    private val newer = Recording("r2", "sponic_20250302_184000_fr_Ada.m4a", "Ada", "fr", at.parse("2025-03-02 18:40")!!.time,
        durationSeconds = 5, fileSizeBytes = 2048)

    /** Signs Ada in and returns her recordings folder. */
    private fun adasFolder(): File = standIns.signedIn().let { RecordingsStorage.forUser(context, standIns.prefs) }

    /** Leaves [r] in [dir] as AudioRecorder does (the .m4a and its Gson .json); [playable] registers it with the player. */
    private fun record(dir: File, r: Recording, playable: Boolean = true): File {
        dir.mkdirs()
        // The metadata name swaps the extension, e.g. sponic_20250302_184000_fr_Ada.json beside
        // the .m4a.
        File(dir, r.filename.replace(".m4a", ".json")).writeText(Gson().toJson(r))
        return File(dir, r.filename).apply {
            // The file on disk gets as many zero bytes as fileSizeBytes says.
            writeBytes(ByteArray(r.fileSizeBytes.toInt()))
            // MediaInfo(5_000, 0) registers a 5000 ms clip with no preparation delay. An
            // unregistered path is what the last test uses to get the can't-play message.
            if (playable) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5_000, 0))
        }
    }

    private fun open(screen: String) {
        // The first call launches the activity. Later calls press Back first, so the Account icon
        // is reachable again.
        if (standIns.scenario == null) standIns.launch() else compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText(screen).performClick()
    }

    /**
     * Top edge in root coordinates; a smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun recordingsListsTheUsersRecordingsNewestFirst() {
        adasFolder().let { record(it, older); record(it, newer) }
        open("Recordings")
        listOf(
            "2025-03-02 18:40", "Language: fr · Speaker: Ada", "Duration: 0:05 · Size: 2.0 KB", "Sync: PENDING",
            "2025-03-01 09:15", "Language: en · Speaker: Ada", "Duration: 1:15 · Size: 12.3 KB", "Sync: SYNCED",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        assertTrue(top(newer.filename) < top(older.filename))
    }

    @Test
    fun anotherUsersFilesAndUnreadableMetadataAreLeftOut() {
        val bob = context.getSharedPreferences("bob", Context.MODE_PRIVATE)
        // Bob's token goes into a separate prefs file, so forUser yields his folder, not Ada's.
        bob.edit().putString("google_id_token", StandInCredentialProvider.idToken(standIns.account("sub-bob", "Bob", "Byrne"))).commit()
        record(RecordingsStorage.forUser(context, bob), newer)
        // A .json that is not JSON must be skipped without breaking the empty list.
        File(adasFolder().apply { mkdirs() }, "sponic_broken.json").writeText("not json")
        open("Recordings")
        compose.onNodeWithText("No recordings yet").assertExists()
        compose.onNodeWithText(newer.filename).assertDoesNotExist()
        open("Media")
        compose.onNodeWithText("No audio files yet").assertExists()
    }

    @Test
    fun mediaPlaysAFileAndStopsItOnASecondTap() {
        adasFolder().let { record(it, older); record(it, newer) }
        open("Media")
        compose.onNodeWithText(older.filename).assertExists()
        compose.onNodeWithContentDescription("Play ${newer.filename}").performClick()
        compose.onNodeWithText("Playing").assertExists()
        compose.onNodeWithContentDescription("Stop ${newer.filename}").performClick()
        compose.onNodeWithText("Playing").assertDoesNotExist()
        compose.onNodeWithContentDescription("Play ${newer.filename}").assertExists()
    }

    @Test
    fun mediaPlaysOneFileAtATimeUntilItEndsAndReportsAFileItCannotPlay() {
        val bad = newer.copy(filename = "sponic_20250303_120000_en_Ada.m4a")
        adasFolder().let { record(it, older); record(it, newer); record(it, bad, playable = false) }
        open("Media")
        compose.onNodeWithContentDescription("Play ${newer.filename}").performClick()
        compose.onNodeWithContentDescription("Play ${older.filename}").performClick()
        // Starting older while newer plays must leave a single Playing label, on older.
        assertEquals(1, compose.onAllNodesWithText("Playing").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Stop ${older.filename}").assertExists()
        // Advancing the main looper 6 s passes the registered 5000 ms duration, so playback ends
        // and the label goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.onNodeWithText("Playing").assertDoesNotExist()
        compose.onNodeWithContentDescription("Play ${bad.filename}").performClick()
        compose.onNodeWithText("Can't play ${bad.filename}").assertExists()
    }
}
