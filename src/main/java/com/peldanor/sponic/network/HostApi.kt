package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * JSON over HTTP for the app's clients. The host API (interview status, dinners, LiveKit tokens,
 * the AI host's profile, transcripts) lives at [hostUrl]; the system property
 * `sponic.host_api_url` points it at another server, as a run does for the stand-in.
 */
internal object HostApi {
    private const val DEFAULT_HOST_URL = "https://host.service.example"
    private val JSON = "application/json".toMediaType()

    val http = OkHttpClient()
    val gson = Gson()

    fun hostUrl(): String = (System.getProperty("sponic.host_api_url") ?: DEFAULT_HOST_URL).trimEnd('/')

    /** A reply: its HTTP status (0 when the server could not be reached) and body. */
    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299

        private val error: JsonObject? by lazy {
            runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
        }

        /** The server's error code ({"error": ...}), else http_<status>, or network_error. */
        val errorCode: String
            get() = error?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
                ?: if (code == 0) "network_error" else "http_$code"

        val message: String?
            get() = error?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                ?: body.takeIf { code == 0 }

        inline fun <reified T> parse(): T = gson.fromJson(body, T::class.java)
    }

    /** GET (or POST when a body is given) [url] with the ID token as bearer. Never throws. */
    suspend fun call(url: String, idToken: String?, body: RequestBody? = null): Reply = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
        if (idToken != null) request.header("Authorization", "Bearer $idToken")
        if (body != null) request.post(body)
        try {
            http.newCall(request.build()).execute().use { Reply(it.code, it.body?.string().orEmpty()) }
        } catch (e: IOException) {
            Reply(0, e.message ?: e.javaClass.simpleName)
        }
    }

    fun json(value: Any): RequestBody = gson.toJson(value).toRequestBody(JSON)
}
