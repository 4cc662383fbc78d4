package com.peldanor.sponic

import android.Manifest
import android.app.Application
import android.media.AudioManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.peldanor.sponic.standin.StandInCredentialProvider
import io.livekit.android.room.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Base64

/** Gatherings, from the left menu, and DinnerHost with the AI host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GatheringsDinnerTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /** Opens [item] of the left menu (Home shows texts of the same name too; the menu's popup is the last root). */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onAllNodes(hasText(item) and hasClickAction()).onLast().performClick()
    }

    private fun grantMic() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun gatheringsListOpenDinnersAndJoinOpensDinnerHost() {
        standIns.signedIn()
        val guests = listOf("A" to null, null to "B", "C" to "Cee", "D" to null, "E" to null)
        standIns.server.openDinner("Supper Club", "lobby_open", guests, roomName = "room-supper")
        standIns.server.openDinner("Tea Time", "in_progress")
        standIns.launch()
        menu("Gatherings")
        compose.waitForText("Supper Club")
        for (text in listOf("Lobby open", "A, B, C + 2 more", "In progress", "Tea Time")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onAllNodesWithText("Join").onFirst().performClick()
        compose.onNodeWithText("Dinner: Supper Club").assertExists()
    }

    @Test
    fun gatheringsShowEmptyCardAndErrorCard() {
        standIns.signedIn()
        standIns.launch()
        menu("Gatherings")
        compose.waitForText("No dinners open right now")
        standIns.server.fail("/api/dinner-events/active", 500, "boom")
        compose.onNodeWithContentDescription("Refresh list").performClick()
        compose.waitForText("Tap refresh to try again. (boom)")
        compose.onNodeWithText("Couldn't load dinners").assertExists()
    }

    @Test
    fun dinnerConnectsFollowsTheHostAndEnds() {
        standIns.signedIn()
        grantMic()
        standIns.launch()
        menu("Basic Profile Interview")
        compose.onNodeWithText("Start Dinner").performClick()
        compose.waitForText("Waiting for your host to join…")

        compose.runOnUiThread { Room.current!!.addRemoteParticipant("host").speak(0.6f) }
        compose.waitForText("Host is speaking…")
        compose.runOnUiThread { Room.current!!.removeRemoteParticipant("host") }
        compose.waitForText("Your host left the room", substring = true)

        compose.onNodeWithText("End Dinner").performClick()
        compose.waitForText("Tap Start", substring = true)
    }

    @Test
    fun aSessionEndedByTheRoomOrLeftBySystemBackRestoresAudioAndTheNextStartsClean() {
        standIns.signedIn()
        grantMic()
        standIns.launch()
        lateinit var audio: AudioManager
        standIns.scenario!!.onActivity { audio = it.getSystemService(AudioManager::class.java)!! }
        menu("Basic Profile Interview")
        compose.onNodeWithText("Start Dinner").performClick()
        compose.waitForText("Waiting for your host to join…")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        compose.runOnUiThread { Room.current!!.addRemoteParticipant("host") }
        compose.waitForText("Connected — say hello when you're ready.")

        compose.runOnUiThread { Room.current!!.disconnect() }
        compose.waitForText("Tap Start", substring = true)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        compose.onNodeWithText("Start Dinner").performClick()
        compose.waitForText("Waiting for your host to join…")

        standIns.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        standIns.scenario!!.close() // Robolectric leaves destroying the finishing activity to the test
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun refusedTokenRetriesWithSilentRefreshElseAsksToSignIn() {
        val user = standIns.account()
        standIns.signedIn(user)
        val expired = StandInCredentialProvider.idToken(user, expiresAtSeconds = System.currentTimeMillis() / 1000 - 60)
        standIns.prefs.edit().putString("google_id_token", expired).commit()
        grantMic()
        standIns.launch()
        menu("Basic Profile Interview")
        compose.onNodeWithText("Start Dinner").performClick()
        compose.waitForText("Your sign-in expired. Tap Sign in with Google to continue.")
        compose.onNodeWithText("Sign in with Google").assertExists()

        standIns.scenario!!.close()
        standIns.prefs.edit().putString("google_id_token", expired).commit()
        StandInCredentialProvider.account = user
        standIns.launch()
        menu("Basic Profile Interview")
        compose.onNodeWithText("Start Dinner").performClick()
        compose.waitForText("Waiting for your host to join…")
        val stored = standIns.prefs.getString("google_id_token", null)!!
        assertNotEquals(expired, stored)
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(stored.split('.')[1]))).asJsonObject
        assertTrue(claims["sub"].asString == user.sub && claims["exp"].asLong > System.currentTimeMillis() / 1000)
    }
}
