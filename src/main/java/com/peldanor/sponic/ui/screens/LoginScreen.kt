/*
 * Signs the user in and reports the result through the one onSignedIn callback. The Google path
 * asks Credential Manager for a Google ID token credential inside a coroutine, then decodes the
 * token's email and name claims with decodeIdTokenPayload. The typed-name path needs only a
 * non-blank name. Remembered state holds the typed name, the last error and signingIn, which keeps
 * the Google button disabled while a request is in flight.
 */
package com.peldanor.sponic.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.peldanor.sponic.audio.RecordingsStorage
import kotlinx.coroutines.launch

/** Web-application OAuth client ID used as the server client ID for Google sign-in. */
private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/** The claims of a Google ID token that the app stores. */
data class IdTokenPayload(val email: String?, val givenName: String?, val familyName: String?)

/** The ID token's payload, decoded as RecordingsStorage reads the user's id; null if it can't be. */
internal fun decodeIdTokenPayload(idToken: String): IdTokenPayload? {
    /**
     * Returns null as soon as RecordingsStorage cannot read claims from the token.
     */
    val json = RecordingsStorage.idTokenClaims(idToken) ?: return null
    /**
     * Missing and blank claims both become null, so a token with an empty family_name yields
     * familyName null.
     */
    fun claim(name: String) = json.optString(name, "").takeIf { it.isNotBlank() }
    return IdTokenPayload(claim("email"), claim("given_name"), claim("family_name"))
}

/**
 * Sign-in: Google through Credential Manager, or a typed name without Google (then photo, ID
 * token and payload are null). A blank name is refused.
 */
@Composable
fun LoginScreen(
    onSignedIn: (name: String, photo: String?, idToken: String?, payload: IdTokenPayload?) -> Unit
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving the screen cancels a pending credential
    // request.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True from the Google tap until the coroutine ends; it stops a second request from being
    // launched.
    var signingIn by remember { mutableStateOf(false) }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Sponic", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Text(
                "Live subtitles and gatherings",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(32.dp))
            Button(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !signingIn,
                onClick = {
                    signingIn = true
                    error = null
                    scope.launch {
                        try {
                            // The option carries the web client ID as the server client ID, which
                            // sets the audience the returned ID token is issued for.
                            val request = GetCredentialRequest.Builder()
                                .addCredentialOption(GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build())
                                .build()
                            // Suspends until the user picks an account. A cancel, or having no
                            // account, throws, and the catch below turns that into the error text.
                            val result = CredentialManager.create(context).getCredential(context, request)
                            // createFrom reads the credential's data bundle and throws when it is
                            // not a Google ID token credential.
                            val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
                            // The display name is used when present, otherwise the credential id;
                            // the photo URI may be null.
                            onSignedIn(
                                credential.displayName ?: credential.id,
                                credential.profilePictureUri?.toString(),
                                credential.idToken,
                                decodeIdTokenPayload(credential.idToken),
                            )
                        } catch (e: Exception) {
                            // Every failure, including a user cancel, is logged and shown below
                            // the form.
                            Log.e("Login", "Google sign-in failed", e)
                            error = "Sign-in failed: ${e.message ?: "unknown error"}"
                        } finally {
                            // Runs on success and on failure, so the button is enabled again
                            // either way.
                            signingIn = false
                        }
                    }
                }
            ) {
                Text("Sign in with Google", fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(24.dp))
            HorizontalDivider()
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Your name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            // Enabled only for a non-blank name; the name is trimmed, and photo, token and payload
            // are passed as null.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank(),
                onClick = { onSignedIn(name.trim(), null, null, null) }
            ) {
                Text("Continue without Google")
            }
            // Shown only after a failed Google attempt, and cleared when the next attempt starts.
            error?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
