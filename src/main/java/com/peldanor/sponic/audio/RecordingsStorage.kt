package com.peldanor.sponic.audio

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Base64
import com.peldanor.sponic.model.ProfileKeys
import java.io.File
import org.json.JSONObject

/**
 * Where recordings live — partitioned by the signed-in user. Layout:
 *
 *   files/Music/sponic/users/{sub}
 *   files/Music/sponic/users/anonymous   (before sign-in)
 *
 * The `sub` (stable Google user id) comes from the ID token's `sub` claim. The
 * app-private external files dir needs no storage permission.
 */
object RecordingsStorage {

    fun forUser(context: Context, prefs: SharedPreferences): File {
        val root = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "sponic")
        val sub = currentUserId(prefs)?.let { sanitize(it) } ?: "anonymous"
        return File(File(root, "users"), sub)
    }

    /** Stable Google user id from the ID token's `sub` claim, or null if signed out. */
    fun currentUserId(prefs: SharedPreferences): String? {
        val jwt = prefs.getString(ProfileKeys.GOOGLE_ID_TOKEN, null) ?: return null
        // A missing or blank sub yields null, so recordings go to the anonymous folder.
        return idTokenClaims(jwt)?.optString("sub", "")?.takeIf { it.isNotBlank() }
    }

    /** The claims of an ID token, or null when it can't be decoded. */
    fun idTokenClaims(jwt: String): JSONObject? {
        // The payload is the second dot-separated segment, encoded as unpadded base64url.
        val parts = jwt.split(".")
        if (parts.size < 2) return null
        return try {
            val json = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8,
            )
            JSONObject(json)
        } catch (e: Exception) {
            // Any decode or JSON failure is treated as signed out.
            null
        }
    }

    /**
     * This keeps the id a single path segment: "a.b/c" becomes "a_b_c", and the result is capped
     * at 64 characters.
     */
    private fun sanitize(s: String): String = s.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)
}
