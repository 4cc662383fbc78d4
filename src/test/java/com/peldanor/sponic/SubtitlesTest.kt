package com.peldanor.sponic

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.peldanor.sponic.audio.RecordingsStorage
import com.peldanor.sponic.model.Recording
import com.peldanor.sponic.model.SyncStatus
import com.peldanor.sponic.network.SubtitleClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.net.URL
import kotlin.math.PI
import kotlin.math.sin

/** Live subtitles, speaking with the mic (recording, sync), translation history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the VU meter is checked by drawing the window
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SubtitlesTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @After
    fun clearMic() {
        // The mic source and codecs registered by recordTone are global shadow state, so they must
        // be cleared or they would carry into the next test.
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
    }

    private fun listeners() = Gson().fromJson(URL("${standIns.server.url}/api/status").readText(),
        SubtitleClient.StatusResponse::class.java).status.listeners

    /** Signed in as Ada with French as her language, on the subtitle screen of [mode], connected. */
    private fun open(mode: String, cloudSync: Boolean = false) {
        standIns.signedIn()
        // With user_lang "fr", the server sends each subtitle translated into French, shown as
        // "[fr] …". cloudSync decides whether a stopped recording is uploaded.
        standIns.prefs.edit().putString("user_lang", "fr").putBoolean("audio_cloud_sync", cloudSync).commit()
        standIns.launch()
        compose.onNodeWithText(mode).performClick()
        compose.waitForText("Connected")
        // Waiting on the server side, not just the "Connected" label, matters because postSpeech
        // only reaches sockets already open when it runs.
        standIns.awaitTrue { listeners() == 1 }
    }

    @Test
    fun partialIsReplacedByItsFinalInTheUsersLanguageAndBackDisconnects() {
        open("View Subtitles")
        val server = standIns.server
        server.postSpeech("Grace", "en", "Hello every", isFinal = false)
        compose.waitForText("[fr] Hello every")
        // The final reuses the utterance id the partial opened for "Grace", so the app can replace
        // the partial line instead of adding a second one.
        server.postSpeech("Grace", "en", "Hello everyone", isFinal = true)
        compose.waitForText("[fr] Hello everyone")
        assertEquals(0, compose.countText("[fr] Hello every"))
        assertEquals(1, compose.countText("[fr] Hello everyone"))
        // A single speaker label confirms that the partial and the final ended up as one line.
        assertEquals(1, compose.countText("Grace"))

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Speak + View")
        // Pressing Back must close the socket, bringing the server's listener count back to 0.
        standIns.awaitTrue { listeners() == 0 }
    }

    private fun green(bitmap: Bitmap): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Counts only pixels exactly equal to 0xFF43A047, so antialiased edges in other shades are
        // not counted.
        return pixels.count { it == 0xFF43A047.toInt() }
    }

    private fun greenOnScreen(): Int {
        var n = 0
        // Waiting for idle first makes the drawn frame match the latest state.
        compose.waitForIdle()
        // onActivity runs the block on the main thread before returning, so n is set by the time
        // it is returned.
        standIns.scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // The window size is fixed by the @Config qualifiers: 411×891 dp at xhdpi (2×) gives
            // an 822×1782 px bitmap.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            n = green(bitmap)
        }
        return n
    }

    /** Speak + View with a loud 440 Hz tone on the mic; records until the server has [minPcm] bytes. */
    private fun recordTone(cloudSync: Boolean, minPcm: Long = 40_000): File {
        val rate = 44100
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Sleeping for the duration of the samples keeps the fake mic real-time: a read of
                // 4410 samples at 44100 Hz takes 100 ms.
                Thread.sleep(size * 1000L / rate)
                // t is not reset between reads, so the sine wave stays continuous. An amplitude of
                // 12000 out of the Short range of ±32767 is loud enough to light the meter.
                for (i in 0 until size) data[offset + i] = (sin(2 * PI * 440 * t++ / rate) * 12000).toInt().toShort()
                return size
            }
        })
        // Robolectric's default codec has small buffers: a pass-through "AAC encoder" that takes a whole read.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) })
        // The permission is granted before the screen opens, so Start recording does not stop at a
        // permission prompt.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("Speak + View", cloudSync)
        // There must be no green before recording, so any green seen later comes from the tone.
        assertEquals(0, greenOnScreen())
        compose.onNodeWithText("Start recording").performClick()
        // pcmBytes sums the sizes of binary messages the server received on sockets opened with
        // speaker "Ada Lovelace". The wait ends once at least minPcm bytes have arrived.
        standIns.awaitTrue { standIns.server.pcmBytes("Ada Lovelace") >= minPcm }
        compose.waitUntil(10_000) { greenOnScreen() > 0 }
        return RecordingsStorage.forUser(ApplicationProvider.getApplicationContext(), standIns.prefs)
    }

    private fun saved(dir: File): Pair<File, Recording> {
        // single fails unless exactly one .m4a exists. Its metadata is the .json with the same
        // base name.
        val audio = dir.listFiles()!!.single { it.name.endsWith(".m4a") }
        val json = File(dir, audio.name.replace(".m4a", ".json"))
        return audio to Gson().fromJson(json.readText(), Recording::class.java)
    }

    @Test
    fun speakStreamsPcmMovesTheMeterAndSavesAndSyncsTheRecording() {
        val dir = recordTone(cloudSync = true)
        compose.onNodeWithText("Stop recording").performClick()
        compose.waitForText("Synced")
        // The meter goes back to no green once recording stops.
        assertEquals(0, greenOnScreen())

        val (audio, rec) = saved(dir)
        // Exactly the audio file and its .json are left in the folder.
        assertEquals(2, dir.listFiles()!!.size)
        assertTrue(audio.length() >= 1000)
        assertEquals(audio.length(), rec.fileSizeBytes)
        assertEquals("Ada Lovelace", rec.speaker)
        assertEquals("fr", rec.language)
        assertEquals(SyncStatus.SYNCED, rec.syncStatus)
        // Exactly one upload is recorded under sub "sub-ada", and its URL is the one stored in the
        // metadata.
        assertEquals(standIns.server.uploads("sub-ada"), listOf(rec.syncUrl))
        // A GET on an uploaded path returns the stored bytes, so this proves the upload is the
        // saved file byte for byte.
        assertTrue(URL(rec.syncUrl).readBytes().contentEquals(audio.readBytes()))
    }

    @Test
    fun syncToAStoppedServerMarksTheRecordingFailed() {
        val dir = recordTone(cloudSync = true)
        // The server stops while recording is still running, so only the upload that follows Stop
        // fails.
        standIns.server.shutdown()
        compose.onNodeWithText("Stop recording").performClick()
        compose.waitForText("Sync failed")
        val (_, rec) = saved(dir)
        assertEquals(SyncStatus.FAILED, rec.syncStatus)
        assertNull(rec.syncUrl)
    }

    @Test
    fun historyListsTheSessionAndOpensItsSegments() {
        open("View Subtitles")
        // The listener that opened earlier started a server session, so this final is stored as
        // segment 1 of it.
        standIns.server.postSpeech("Grace", "en", "Good evening", isFinal = true)
        compose.waitForText("[fr] Good evening")

        compose.onNodeWithContentDescription("Translation history").performClick()
        compose.waitForText("1 segment")
        compose.onNodeWithText("1 segment").performClick()
        compose.waitForText("Good evening")
        compose.onNodeWithText("Grace").assertExists()
        // The segment keeps one text per language: French from the listener's translation, and
        // English, the source language, left untranslated.
        compose.onNodeWithText("fr: [fr] Good evening").assertExists()
        compose.onNodeWithText("en: Good evening").assertExists()
    }
}
