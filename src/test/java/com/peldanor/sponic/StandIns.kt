package com.peldanor.sponic

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peldanor.sponic.standin.StandInCredentialProvider
import com.peldanor.sponic.standin.StandInServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Starts the stand-in server in-process and points the app at it (the server_url pref and the
 * host API property), routes Credential Manager to the sign-in stand-in, and launches MainActivity.
 */
class StandIns : ExternalResource() {
    lateinit var server: StandInServer
    var scenario: ActivityScenario<MainActivity>? = null

    val prefs: SharedPreferences
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

    override fun before() {
        server = StandInServer().start()
        System.setProperty("sponic.host_api_url", server.url)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        prefs.edit().clear().putString("server_url", server.url).commit()
    }

    override fun after() {
        scenario?.close()
        StandInCredentialProvider.account = null
        System.clearProperty("sponic.host_api_url")
        server.shutdown()
    }

    /** A Google account the sign-in stand-in hands out. */
    fun account(sub: String = "sub-ada", given: String = "Ada", family: String = "Lovelace") =
        StandInCredentialProvider.Account(
            sub, "$sub@example.com", "$given $family", given, family, "https://example.com/$sub.png"
        )

    /** Saves [account] as signed in, as a Google sign-in leaves the prefs. */
    fun signedIn(account: StandInCredentialProvider.Account = account()): String {
        val token = StandInCredentialProvider.idToken(account)
        prefs.edit().putString("user_name", account.name).putString("google_id_token", token)
            .putString("user_email", account.email).commit()
        return token
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Waits for work off the main thread while the main looper keeps running. */
    fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/** How many nodes show [text]. */
fun ComposeTestRule.countText(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

/** Waits until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { countText(text, substring) > 0 }
