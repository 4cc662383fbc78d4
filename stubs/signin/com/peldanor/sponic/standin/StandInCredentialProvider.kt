/*
 * Stand-in for Google sign-in (README names it): the credential provider androidx.credentials
 * falls back to when the framework credential service is unavailable (src/test/AndroidManifest.xml
 * names it; androidx.credentials instantiates it by reflection through its (Context) constructor).
 * It signs in the [account] a run configures, with a Google ID token credential whose ID token is
 * an unsigned JWT carrying that account's claims, as the stand-in server reads them.
 */
package com.peldanor.sponic.standin

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import java.util.Base64
import java.util.concurrent.Executor

class StandInCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    data class Account(
        val sub: String,
        val email: String,
        val name: String,
        val givenName: String,
        val familyName: String,
        val picture: String,
    )

    companion object {
        /** The Google account that signs in; null: there is none on the device. */
        @Volatile var account: Account? = null

        /** An unsigned JWT ("alg": "none") with [account]'s claims, valid until [expiresAtSeconds]. */
        fun idToken(account: Account, expiresAtSeconds: Long = System.currentTimeMillis() / 1000 + 3600): String {
            val payload = mapOf(
                "sub" to account.sub,
                "email" to account.email,
                "name" to account.name,
                "given_name" to account.givenName,
                "family_name" to account.familyName,
                "picture" to account.picture,
                "exp" to expiresAtSeconds,
            )
            return "${base64(mapOf("alg" to "none", "typ" to "JWT"))}.${base64(payload)}."
        }

        private fun base64(json: Map<String, Any>): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(Gson().toJson(json).toByteArray())
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = account
        if (account == null) {
            executor.execute { callback.onError(NoCredentialException("no account configured")) }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(account.email)
            .setIdToken(idToken(account))
            .setDisplayName(account.name)
            .setGivenName(account.givenName)
            .setFamilyName(account.familyName)
            .setProfilePictureUri(Uri.parse(account.picture))
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("the stand-in only signs in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
