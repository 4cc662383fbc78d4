package com.peldanor.sponic.network

import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.model.Subtitle
import com.peldanor.sponic.model.TranslationSession
import com.peldanor.sponic.model.TranslationSessionDetail
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The subtitle server at [serverUrl]: its status, the signed-in user's host status and gatherings,
 * the live subtitle stream (a WebSocket that also takes the microphone's PCM), the translation
 * history and recording uploads. The fetch calls throw IOException when the server fails.
 */
class SubtitleClient(private val serverUrl: String) {
    data class StatusResponse(val status: ServerStatus)
    data class HostStatus(val has_completed_interview: Boolean = false)
    private data class GatheringsResponse(val gatherings: List<MyGatheringsClient.Gathering> = emptyList())
    private data class SessionsResponse(val sessions: List<TranslationSession> = emptyList())
    private data class UploadResponse(val url: String = "")

    @Volatile
    private var idToken: String? = null
    @Volatile
    private var socket: WebSocket? = null
    /** The current connection's listener; set before the socket opens, so its first callbacks count. */
    @Volatile
    private var listener: WebSocketListener? = null

    private val _subtitles = MutableStateFlow<List<Subtitle>>(emptyList())
    /** The live subtitles of the current connection, oldest first. */
    val subtitles: StateFlow<List<Subtitle>> = _subtitles.asStateFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val base = serverUrl.trimEnd('/')

    fun setIdToken(token: String?) {
        idToken = token
    }

    suspend fun fetchStatus(): StatusResponse = get("/api/status", idToken)

    suspend fun fetchHostStatus(token: String): HostStatus = get("/api/host-status", token)

    suspend fun fetchMyGatherings(token: String): List<MyGatheringsClient.Gathering> =
        get<GatheringsResponse>("/api/my-gatherings", token).gatherings

    suspend fun fetchSessions(): List<TranslationSession> = get<SessionsResponse>("/api/sessions", idToken).sessions

    suspend fun fetchSession(id: String): TranslationSessionDetail = get("/api/sessions/$id", idToken)

    /** Uploads a recording's audio file; returns the URL the server keeps it under. */
    suspend fun uploadRecording(file: File): String {
        val url = "$base/api/recordings".toHttpUrl().newBuilder().addQueryParameter("filename", file.name).build()
        val reply = HostApi.call(url.toString(), idToken, file.asRequestBody(AUDIO))
        if (!reply.ok) throw IOException("upload failed: ${reply.errorCode}")
        return reply.parse<UploadResponse>().url
    }

    /**
     * Opens the live stream for subtitles in [language]; a [speaker] name marks this connection as
     * one that sends microphone audio ([sendPcm]). Any earlier connection is closed first; a URL
     * that is not http(s) leaves it not connected.
     */
    fun connect(language: String, speaker: String?) {
        disconnect()
        _subtitles.value = emptyList()
        val url = ("$base/ws/subtitles".toHttpUrlOrNull() ?: return).newBuilder().addQueryParameter("lang", language)
            .apply { if (speaker != null) addQueryParameter("speaker", speaker) }.build()
        val request = Request.Builder().url(url)
        idToken?.let { request.header("Authorization", "Bearer $it") }
        val live = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (listener === this) _connected.value = true
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (listener !== this) return
                val subtitle = runCatching { HostApi.gson.fromJson(text, Subtitle::class.java) }.getOrNull() ?: return
                _subtitles.update { it.withSubtitle(subtitle) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (listener === this) _connected.value = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (listener === this) _connected.value = false
            }
        }
        listener = live
        socket = HostApi.http.newWebSocket(request.build(), live)
    }

    /** Sends [count] samples of 16-bit mono PCM up the live connection, little-endian. */
    fun sendPcm(samples: ShortArray, count: Int) {
        val ws = socket ?: return
        val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) bytes.putShort(samples[i])
        ws.send(bytes.array().toByteString())
    }

    fun disconnect() {
        listener = null
        socket?.close(1000, null)
        socket = null
        _connected.value = false
    }

    private suspend inline fun <reified T> get(path: String, token: String?): T {
        val reply = HostApi.call(base + path, token)
        if (!reply.ok) throw IOException("GET $path: ${reply.errorCode}")
        return reply.parse()
    }

    private companion object {
        val AUDIO = "audio/mp4".toMediaType()
    }
}

/** A subtitle replaces the one with its id (a partial by its final), else it is added at the end. */
internal fun List<Subtitle>.withSubtitle(subtitle: Subtitle): List<Subtitle> {
    val i = indexOfFirst { it.id == subtitle.id }
    return if (i < 0) this + subtitle else toMutableList().also { it[i] = subtitle }
}
