/*
 * Drives Home under Robolectric against the StandIns server: each test seeds the server with a
 * host profile and gatherings before launch, then checks the cards by their text. The first test
 * covers which dated gatherings show and joining an open lobby. The second makes the status and
 * gathering fetches fail and returns to Home to see what the reload keeps.
 */
package com.peldanor.sponic

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Home's host status and gatherings from the server, and joining a gathering. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HomeTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    /**
     * standIns is the outer rule, so its server is up and the prefs are reset before the compose
     * rule starts, and it is torn down last. The empty compose rule launches nothing, so each test
     * seeds first and then calls launch().
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /** [hours] from now in [zone], as the server sends a gathering's date and time. */
    private fun at(hours: Long, zone: String): List<String> =
        ZonedDateTime.now(ZoneId.of(zone)).plusMinutes(hours * 60).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).split(" ")

    @Test
    fun gatheringCardsFollowTheInterviewAndTheTwoHourWindow() {
        val account = standIns.account()
        standIns.signedIn(account)
        val server = standIns.server
        server.putHostProfile(account.sub, "Loves jazz", null, null, emptyList())
        server.addGathering(account.sub, "Open Table", null, null, null, lifecycle = "lobby_open", roomName = "room-open")
        val soon = at(1, "Asia/Tokyo")
        server.addGathering(account.sub, "Tokyo Supper", soon[0], soon[1], "Asia/Tokyo")
        val later = at(3, "UTC")
        server.addGathering(account.sub, "Later Lunch", later[0], later[1], "UTC")
        val started = at(-1, "UTC")
        server.addGathering(account.sub, "Started Meal", started[0], started[1], "UTC")
        server.addGathering(account.sub, "Nowhere Feast", soon[0], soon[1], "Not/AZone")
        standIns.launch()

        compose.waitForText("Join Open Table")
        // The interview is done: no interview button, the due gathering waits disabled.
        assertEquals(0, compose.countText("Basic Profile Interview"))
        compose.onNodeWithText("Tokyo Supper").assertIsNotEnabled()
        compose.onNodeWithText("Ready — ${soon[0]} ${soon[1]}").assertExists()
        // A gathering one hour ahead shows. One three hours ahead, one an hour past and one with a
        // zone id that doesn't exist must all be absent, so the summed count is 0.
        assertEquals(0, compose.countText("Later Lunch") + compose.countText("Started Meal") + compose.countText("Nowhere Feast"))

        compose.onNodeWithText("Join Open Table").performClick()
        compose.onNodeWithText("Dinner: Open Table").assertExists()
    }

    @Test
    fun failedFetchesKeepTheInterviewStatusAndClearTheGatherings() {
        val account = standIns.account()
        standIns.signedIn(account)
        standIns.server.addGathering(account.sub, "Open Table", null, null, null, lifecycle = "in_progress")
        standIns.launch()
        compose.waitForText("Complete your profile before joining Open Table")
        // With no host profile the label appears twice here, against once after the failed reload
        // below.
        assertEquals(2, compose.countText("Basic Profile Interview"))

        standIns.server.fail("/api/host-status", 500, "down")
        standIns.server.fail("/api/my-gatherings", 500, "down")
        // The failures are set while Home is shown. The test relies on leaving for subtitles and
        // coming Back to make Home fetch again.
        compose.onNodeWithText("View Subtitles").performClick()
        compose.waitForText("Waiting for subtitles…")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(10_000) { compose.countText("Complete your profile before joining Open Table") == 0 }
        // The failed host status leaves the known "not done" in place.
        assertEquals(1, compose.countText("Basic Profile Interview"))
    }
}
