/*
 * Exercises the Settings screen from the account menu against StandIns servers. Audio gain, sample
 * rate and noise suppression are set, then checked in prefs and after recreation. Two input
 * devices built by reflection must be offered in the device menu. Language and server URL changes
 * are traced onto Home. speakerOn opens a real OkHttp WebSocket so a server reports a live
 * speaker, and awaitStatusPoll holds the test until the app has polled /api/status.
 */
package com.peldanor.sponic

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.peldanor.sponic.standin.StandInServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Settings (audio settings, input device, language, server URL, the polled server status). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    /**
     * standIns is the outer rule, so the server exists and the prefs hold its URL before the
     * compose rule starts. Each test launches the activity itself.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun openSettings() {
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText("Settings").performClick()
    }

    /** A speaker connected to [server], so its status reads live with one listener. */
    private fun speakerOn(server: StandInServer) {
        // Counted down in onOpen on OkHttp's thread. Waiting up to 10 s ensures the speaker is
        // connected before the test goes on.
        val open = CountDownLatch(1)
        OkHttpClient().newWebSocket(
            Request.Builder().url("${server.url}/ws/subtitles?lang=en&speaker=Bob").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown()
            },
        )
        assertTrue(open.await(10, TimeUnit.SECONDS))
    }

    /** Stays on Settings until [server] has answered the status poll and the app has taken the reply. */
    private fun awaitStatusPoll(server: StandInServer) {
        // StandInServer keeps its MockWebServer in a private field named server, which is read
        // here by reflection to see the recorded requests.
        val mock = StandInServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        compose.waitUntil(10_000) {
            // takeRequest with a zero timeout returns null when nothing is queued, which ends the
            // sequence. Each check drains every request recorded so far and passes once one of
            // them is /api/status.
            generateSequence { mock.takeRequest(0, TimeUnit.MILLISECONDS) }.any { it.path == "/api/status" }
        }
        // 80 rounds of a 25 ms sleep plus waitForIdle, about 2 s, give the app time to apply the
        // reply after the request was seen.
        repeat(80) { Thread.sleep(25); compose.waitForIdle() }
    }

    /** An input AudioDeviceInfo (AudioDeviceInfoBuilder makes only outputs); [internalType] is an AudioSystem.DEVICE_IN_*. */
    private fun inputDevice(id: Int, internalType: Int, name: String): AudioDeviceInfo {
        // newInstanceOf builds the port without running a constructor, so its fields are filled by
        // hand below, with mHandle carrying [id].
        val port = Shadow.newInstanceOf("android.media.AudioDevicePort")
        mapOf(
            "mType" to internalType, "mAddress" to "", "mName" to name, "mRole" to 1, "mProfiles" to emptyList<Any>(),
            "mSamplingRates" to IntArray(0), "mChannelMasks" to IntArray(0), "mChannelIndexMasks" to IntArray(0),
            "mFormats" to IntArray(0),
            "mHandle" to Shadow.newInstanceOf("android.media.AudioHandle").also { ReflectionHelpers.setField(it, "mId", id) },
        ).forEach { (name, value) -> ReflectionHelpers.setField(port, name, value) }
        // Uses AudioDeviceInfo's constructor that takes an AudioDevicePort, which is hidden from
        // apps.
        return ReflectionHelpers.callConstructor(
            AudioDeviceInfo::class.java, ClassParameter(Class.forName("android.media.AudioDevicePort"), port),
        )
    }

    @Test
    fun audioSettingsSurviveRecreation() {
        standIns.signedIn()
        val scenario = standIns.launch()
        openSettings()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.onNodeWithText("48 kHz").performClick()
        // isToggleable must match exactly one node; clicking it turns noise suppression off.
        compose.onNode(isToggleable()).performClick()
        assertEquals(1.5f, standIns.prefs.getFloat("audio_gain", 0f), 0.001f)
        assertEquals(48000, standIns.prefs.getInt("audio_sample_rate", 0))
        assertFalse(standIns.prefs.getBoolean("audio_noise_suppression", true))

        // recreate() rebuilds the activity, so the checks below must be met from saved prefs.
        scenario.recreate()
        openSettings()
        compose.onNodeWithText("1.5x").assertExists()
        compose.onNodeWithText("48 kHz").assertIsSelected()
        compose.onNodeWithText("44.1 kHz").assertIsNotSelected()
        compose.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun bothInputDevicesAreOfferedAndTheChosenOneIsSelected() {
        standIns.signedIn()
        standIns.launch().onActivity { activity ->
            val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
            // Only the headset's addInputDevice passes true, which notifies registered audio
            // device callbacks.
            audio.addInputDevice(inputDevice(7, 0x80000004.toInt() /* DEVICE_IN_BUILTIN_MIC */, "mic"), false)
            audio.addInputDevice(inputDevice(8, 0x80000010.toInt() /* DEVICE_IN_WIRED_HEADSET */, "Headset Mic"), true)
        }
        openSettings()
        // The external device is preselected; the menu offers both.
        compose.onNodeWithText("Headset Mic").performClick()
        // With the menu open, Headset Mic appears twice: as the shown value and as its menu entry.
        assertEquals(2, compose.onAllNodesWithText("Headset Mic").fetchSemanticsNodes().size)
        // The built-in mic is listed as Built-in Microphone, not by its device name "mic".
        compose.onNodeWithText("Built-in Microphone").performClick()
        compose.onNodeWithText("Built-in Microphone").assertExists()
        standIns.scenario!!.onActivity {
            assertEquals("Built-in Microphone", it.deviceManager!!.selectedDevice.value?.name)
        }
    }

    @Test
    fun chosenLanguageIsStoredAndHomeShowsItWithThePolledStatus() {
        standIns.signedIn()
        speakerOn(standIns.server)
        standIns.launch()
        // Before any status reply, Home shows the speaker offline even though one is connected.
        compose.onNodeWithText("Speaker offline — check your connection").assertExists()
        openSettings()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("French").performClick()
        assertEquals("fr", standIns.prefs.getString("user_lang", null))
        // Staying on Settings until the poll is taken lets Home show the live status right after
        // Back.
        awaitStatusPoll(standIns.server)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Your language: French")
        compose.onNodeWithText("Live").assertExists()
        compose.onNodeWithText("1 listener(s) connected").assertExists()
    }

    @Test
    fun appliedServerUrlTakesTheFollowingRequestsAndResetRestoresTheOldOne() {
        val account = standIns.account()
        standIns.signedIn(account)
        val second = StandInServer().start()
        try {
            // withNano(0) drops fractions, so toString gives e.g. 18:40:12. When the seconds are
            // exactly 0, LocalTime.toString gives 18:40 instead.
            val soon = LocalDateTime.now(ZoneOffset.UTC).plusHours(1).withNano(0)
            second.addGathering(account.sub, "Second Supper", soon.toLocalDate().toString(), soon.toLocalTime().toString(), "UTC")
            // Only the second server has this gathering and a connected speaker, so the card and
            // Live on Home show that the app switched to it.
            speakerOn(second)
            standIns.launch()
            openSettings()
            val first = standIns.server.url
            // Apply and Reset stay hidden while the field holds the saved URL.
            compose.onNodeWithText("Apply").assertDoesNotExist()
            compose.onNodeWithText("Reset").assertDoesNotExist()
            compose.onNodeWithText(first).performScrollTo().performTextReplacement(second.url)
            compose.onNodeWithText("Reset").performScrollTo().performClick()
            compose.onNodeWithText(first).assertExists()
            compose.onNodeWithText("Apply").assertDoesNotExist()

            compose.onNodeWithText(first).performTextReplacement(second.url)
            compose.onNodeWithText("Apply").performScrollTo().performClick()
            // Apply stores the URL under server_url and hides itself, since the field now matches
            // the saved value.
            assertEquals(second.url, standIns.prefs.getString("server_url", null))
            compose.onNodeWithText("Apply").assertDoesNotExist()
            awaitStatusPoll(second)
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Complete your profile before joining Second Supper")
            compose.onNodeWithText("Live").assertExists()
            compose.onNodeWithText("1 listener(s) connected").assertExists()
        } finally {
            // StandIns shuts down only its own server, so the second is shut down here.
            second.shutdown()
        }
    }

    @Test
    fun aUrlThatIsNotHttpLeavesSubtitlesNotConnectedUntilItIsSetRight() {
        standIns.signedIn()
        standIns.launch()
        val good = standIns.server.url
        // Two rounds, where from and to are the field's text before and after. The broken URL must
        // leave subtitles Not connected, then restoring the good one must bring Connected back.
        for ((from, to) in listOf(good to "htp:/typo", "htp:/typo" to good)) {
            openSettings()
            compose.onNodeWithText(from).performScrollTo().performTextReplacement(to)
            compose.onNodeWithText("Apply").performScrollTo().performClick()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("View Subtitles").performClick()
            compose.waitForText(if (to == good) "Connected" else "Not connected")
            compose.onNodeWithContentDescription("Back").performClick()
        }
    }
}
