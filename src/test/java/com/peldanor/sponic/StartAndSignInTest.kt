package com.peldanor.sponic

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.peldanor.sponic.standin.StandInCredentialProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Start, both ways of signing in, and signing out. */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun startsOnLoginWithoutUserAndOnHomeWithSavedUser() {
        standIns.launch()
        compose.onNodeWithText("Sign in with Google").assertExists()
        // The first activity is closed before the name is written, so the second launch is a fresh
        // start that has to find the saved user on its own.
        standIns.scenario!!.close()

        // commit() writes synchronously, so the name is on disk before the next launch reads it.
        standIns.prefs.edit().putString("user_name", "Grace").commit()
        standIns.launch()
        compose.onNodeWithText("Grace").assertExists()
        compose.onNodeWithText("View Subtitles").assertExists()
    }

    @Test
    fun googleSignInStoresTheAccountAndShowsGatheringsDueSoon() {
        val account = standIns.account()
        StandInCredentialProvider.account = account
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        // Formatting and then splitting at 'T' gives a "yyyy-MM-dd" date and an "HH:mm:ss" time,
        // which addGathering takes as separate fields in UTC.
        val soon = LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(fmt).split("T")
        val later = LocalDateTime.now(ZoneOffset.UTC).plusHours(3).format(fmt).split("T")
        standIns.server.addGathering(account.sub, "Supper Club", soon[0], soon[1], "UTC")
        standIns.server.addGathering(account.sub, "Late Brunch", later[0], later[1], "UTC")
        // A gathering due soon but owned by another sub, to show that only the signed-in account's
        // gatherings count.
        standIns.server.addGathering("someone-else", "Their Dinner", soon[0], soon[1], "UTC")
        standIns.launch()

        compose.onNodeWithText("Sign in with Google").performClick()
        compose.waitForText("Complete your profile before joining Supper Club")

        val prefs = standIns.prefs
        assertEquals("Ada Lovelace", prefs.getString("user_name", null))
        assertEquals("sub-ada@example.com", prefs.getString("user_email", null))
        assertEquals("Ada", prefs.getString("profile_first_name", null))
        assertEquals("Lovelace", prefs.getString("profile_last_name", null))
        assertEquals("https://example.com/sub-ada.png", prefs.getString("user_photo", null))
        // Only the presence of the token is checked, not its content.
        assertNotNull(prefs.getString("google_id_token", null))
        // The server has no interview for this account yet: the interview button shows too.
        assertEquals(2, compose.countText("Basic Profile Interview"))
        // Late Brunch belongs to the same sub, so the server returns it, but at three hours out it
        // gets no prompt. The server filters my-gatherings by sub, so Their Dinner never reaches
        // the app.
        assertEquals(0, compose.countText("Complete your profile before joining Late Brunch"))
        assertEquals(0, compose.countText("Complete your profile before joining Their Dinner"))
    }

    @Test
    fun googleSignInWithoutAnAccountStaysOnLogin() {
        standIns.launch()
        compose.onNodeWithText("Sign in with Google").performClick()
        // No credential account is set up in this test, so the Google sign-in is expected to fail.
        compose.waitForText("Sign-in failed", substring = true)
        assertNull(standIns.prefs.getString("user_name", null))
    }

    @Test
    fun typedNameSignsInWithoutGoogleAndSignOutClearsPrefs() {
        standIns.launch()
        // The button is disabled both with an empty field and with whitespace only.
        compose.onNodeWithText("Continue without Google").assertIsNotEnabled()
        compose.onNodeWithText("Your name").performTextInput("   ")
        compose.onNodeWithText("Continue without Google").assertIsNotEnabled()
        // performTextInput inserts after the three spaces already typed, so the field holds "
        // Grace". The "Grace" asserted below therefore shows the name is stored trimmed.
        compose.onNodeWithText("Your name").performTextInput("Grace")
        compose.onNodeWithText("Continue without Google").performClick()
        compose.onNodeWithText("View Subtitles").assertExists()
        assertEquals("Grace", standIns.prefs.getString("user_name", null))
        // Signing in without Google stores a name but no ID token.
        assertNull(standIns.prefs.getString("google_id_token", null))

        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Sign in with Google").assertExists()
        // Logging out leaves no preference key at all, not just the user keys.
        assertTrue(standIns.prefs.all.isEmpty())
    }
}
