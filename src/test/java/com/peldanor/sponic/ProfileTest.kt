/*
 * Checks the account menu's Profile and Transcripts screens. The profile test types into every
 * form field, picks gender, diet, allergy and interest values, and saves. It then reads the values
 * back from SharedPreferences, from the reopened screen and from a freshly launched activity. The
 * other tests seed the StandIns server with a host profile or transcript, or make its profile path
 * fail. They follow the text each screen shows, including the buttons that open the interview.
 */
package com.peldanor.sponic

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Profile and Transcripts, opened from the account menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProfileTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()

    /**
     * standIns wraps compose, so the server and the cleared prefs exist before the compose rule
     * runs. Each test calls launch() itself after seeding.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * Opens the menu under the Account icon and taps [item]. Both lookups need exactly one
     * matching node, or they fail.
     */
    private fun account(item: String) {
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Matches the node that both carries [label] and accepts text input, so plain text with the
     * same words is skipped. It scrolls the field into view, since fields lower in the form may be
     * off screen.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    // Form label, MainActivityContent's pref key, value typed.
    private val fields = listOf(
        Triple("Personal URL", "profile_personal_url", "https://ada.example"),
        Triple("First name", "profile_first_name", "Augusta"),
        Triple("Last name", "profile_last_name", "King"),
        Triple("Display name", "profile_display_name", "Ada K"),
        Triple("Phone", "profile_phone", "+44 1"),
        Triple("Second phone", "profile_phone2", "+44 2"),
        Triple("WhatsApp", "profile_whatsapp", "+44 3"),
        Triple("Job title", "profile_job_title", "Analyst"),
        Triple("Birthday", "profile_birthday", "1815-12-10"),
        Triple("Nationality", "profile_nationality", "British"),
        Triple("Based in", "profile_location_base", "London"),
        Triple("Bio", "profile_bio", "Poet of science"),
        Triple("Instagram", "profile_instagram", "@ada"),
        Triple("Telegram", "profile_telegram", "@ada_t"),
        Triple("Facebook", "profile_facebook", "ada.fb"),
        Triple("Other dietary needs", "profile_dietary_other", "No cilantro"),
        Triple("Other allergies", "profile_allergies_other", "Dust"),
        Triple("Musical preferences", "profile_musical_preferences", "Baroque"),
        Triple("Fitness goals", "profile_fitness_goals", "Walk daily"),
        Triple("Fitness preferences", "profile_fitness_preferences", "Outdoors"),
    )

    /**
     * Checks what a save should bring back: every typed value, Female as gender, the Vegan and
     * Peanuts chips selected, and remove buttons for the Chess and Go tags.
     */
    private fun assertProfileShown() {
        for ((label, _, value) in fields) field(label).assert(hasText(value))
        compose.onNode(hasText("Gender (Optional)")).assert(hasText("Female"))
        compose.onNodeWithText("Vegan").performScrollTo().assertIsSelected()
        compose.onNodeWithText("Peanuts").performScrollTo().assertIsSelected()
        compose.onNodeWithContentDescription("Remove Chess").assertExists()
        compose.onNodeWithContentDescription("Remove Go").assertExists()
    }

    @Test
    fun profileEditsAreSavedAndShownOnReopenAndAfterRestart() {
        standIns.signedIn()
        standIns.launch()
        account("Profile")
        // Replacement rather than typing, so whatever a field held before is dropped.
        for ((label, _, value) in fields) field(label).performTextReplacement(value)
        // The gender dropdown reads -- Select -- until chosen; clicking it opens the list that
        // holds Female.
        compose.onNodeWithText("-- Select --").performScrollTo().performClick()
        compose.onNodeWithText("Female").performClick()
        compose.onNodeWithText("Vegan").performScrollTo().performClick()
        compose.onNodeWithText("Peanuts").performScrollTo().performClick()
        // Interest areas: added trimmed; a blank one and a duplicate are not.
        for (tag in listOf("Chess", "   ", " Chess ", "Go")) {
            field("Add interest area").performTextReplacement(tag)
            compose.onNodeWithContentDescription("Add interest area").performClick()
        }
        // The loop enters Chess twice, once padded with spaces. Only one chip may result.
        compose.onAllNodesWithContentDescription("Remove Chess").assertCountEquals(1)
        compose.onNodeWithText("Save Profile").performScrollTo().performClick()

        val prefs = standIns.prefs
        // The pref key is the assertion message, so a failure names the key whose value differs.
        for ((_, key, value) in fields) assertEquals(key, value, prefs.getString(key, null))
        assertEquals("Female", prefs.getString("profile_gender", null))
        assertEquals("Vegan", prefs.getString("profile_dietary_prefs", null))
        assertEquals("Peanuts", prefs.getString("profile_allergies", null))
        // Tags are stored in the order added, joined by commas with no spaces.
        assertEquals("Chess,Go", prefs.getString("profile_interest_areas", null))
        // Saving also copies the display name into user_name, and Home shows that name after Back.
        assertEquals("Ada K", prefs.getString("user_name", null))

        compose.onNodeWithText("← Back").performClick()
        compose.onNodeWithText("Ada K").assertExists()
        account("Profile")
        assertProfileShown()

        // Closing the scenario and launching again proves the form is filled from prefs, not from
        // the first activity's memory.
        standIns.scenario!!.close()
        standIns.launch()
        account("Profile")
        assertProfileShown()
    }

    @Test
    fun aiHostCardShowsNoProfileErrorOrProfileAndRedoOpensInterview() {
        val user = standIns.account()
        standIns.signedIn(user)
        standIns.launch()
        account("Profile")
        // A signed-in account with no host profile on the server gets the onboarding message. The
        // substring match lets the node hold more than this sentence.
        compose.waitForText("You haven't completed your onboarding interview yet.", substring = true)
        compose.onNodeWithText("← Back").performClick()

        // The failure is set after Back, so the next opening of Profile fetches again and gets the
        // 500. Its body is shown as "Couldn't load: boom".
        standIns.server.fail("/api/host/profile", 500, "boom")
        account("Profile")
        compose.waitForText("Couldn't load: boom")
        compose.onNodeWithText("← Back").performClick()

        // Clearing the failure lets the next request reach the host profile seeded below.
        standIns.server.clearFailures()
        standIns.server.putHostProfile(user.sub, "Curious about engines", "Looms", "A new notebook", listOf("Poetry", "Maths"))
        account("Profile")
        compose.waitForText("Curious about engines")
        for (text in listOf("What I'm into", "Looms", "What's new", "A new notebook", "Interests", "Poetry", "Maths")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onNodeWithText("Redo interview").performScrollTo().performClick()
        compose.onNodeWithText("Basic profile interview").assertExists()
    }

    @Test
    fun transcriptsListThePostedTranscript() {
        val user = standIns.account()
        standIns.signedIn(user)
        // The timestamp is expected as given, and each line as "speaker: text".
        standIns.server.addTranscript(user.sub, "2026-01-02T10:00:00Z", listOf("Host" to "Hello Ada", "Ada" to "Hi there"))
        standIns.launch()
        account("Transcripts")
        compose.waitForText("2026-01-02T10:00:00Z")
        compose.onNodeWithText("Host: Hello Ada").assertExists()
        compose.onNodeWithText("Ada: Hi there").assertExists()
    }

    @Test
    fun transcriptsWithoutOneStartTheInterviewAndWithoutTokenAskToSignIn() {
        standIns.signedIn()
        standIns.launch()
        account("Transcripts")
        compose.waitForText("No interview transcripts yet.")
        compose.onNodeWithText("Start interview").performClick()
        compose.onNodeWithText("Basic profile interview").assertExists()

        standIns.scenario!!.close()
        // commit() writes before the next launch. Keeping user_name while removing the token and
        // email leaves a named user with no token, who must get the sign-in prompt.
        standIns.prefs.edit().remove("google_id_token").remove("user_email").putString("user_name", "Grace").commit()
        standIns.launch()
        account("Transcripts")
        compose.onNodeWithText("Sign in with Google to see your interview transcripts.").assertExists()
    }
}
