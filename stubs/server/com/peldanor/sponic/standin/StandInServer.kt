/*
 * Stand-in for the subtitle server and the host API (README names it): one small local server on
 * 127.0.0.1 that speaks their wire protocol as the app's clients use it. It keeps what a run or test puts in
 * (gatherings, dinners, host profiles, transcripts, spoken text) and what the app sends (uploads,
 * PCM, LiveKit token requests, subtitle listeners), and answers from that state.
 * Speech recognition and translation are not rebuilt: a run posts text with postSpeech, and the
 * "translation" into another language is the source text tagged with that language, "[fr] ...".
 */
package com.peldanor.sponic.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.model.Subtitle
import com.peldanor.sponic.model.TranslationSegment
import com.peldanor.sponic.model.TranslationSession
import com.peldanor.sponic.model.TranslationSessionDetail
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

class StandInServer {
    private class Reject(val response: MockResponse) : Exception()
    private class Upload(val sub: String, val path: String, val url: String, val bytes: ByteArray)
    private class Session(val id: String, val startedAt: String) {
        var endedAt: String? = null
        val segments = mutableListOf<TranslationSegment>()
        val languages = linkedSetOf<String>()
    }

    private val gson = Gson()
    private val server = MockWebServer()
    private var nextId = 0
    private val gatherings = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val dinners = linkedMapOf<Int, Map<String, Any?>>()
    private val profiles = mutableMapOf<String, Map<String, Any?>>()
    private val transcripts = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val livekitRooms = mutableMapOf<String, String>()
    private val stored = mutableListOf<Upload>()
    private val failures = mutableMapOf<String, Pair<Int, String>>()
    private val connections = mutableListOf<Connection>()
    private val openUtterances = mutableMapOf<String, String>()
    private val pcm = mutableMapOf<String, Long>()
    private val sessions = mutableListOf<Session>()
    private var session: Session? = null

    /** "http://127.0.0.1:<port>", no trailing slash. */
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    fun addGathering(
        sub: String, label: String, eventDate: String?, eventTime: String?, eventTimezone: String?,
        lifecycle: String? = null, roomName: String? = null,
    ): Int {
        val id = ++nextId
        gatherings += sub to mapOf(
            "id" to id, "label" to label, "livekit_room_name" to roomName, "event_date" to eventDate,
            "event_time" to eventTime, "event_timezone" to eventTimezone, "lifecycle" to lifecycle,
        )
        return id
    }

    @Synchronized
    fun openDinner(
        label: String, lifecycle: String = "lobby_open",
        participants: List<Pair<String?, String?>> = emptyList(), roomName: String? = null,
    ): Int {
        val id = ++nextId
        dinners[id] = mapOf(
            "id" to id, "label" to label, "lifecycle" to lifecycle, "livekit_room_name" to roomName,
            "participant_count" to participants.size,
            "participants" to participants.map { mapOf("first_name" to it.first, "display_name" to it.second) },
        )
        return id
    }

    @Synchronized
    fun closeDinner(id: Int) {
        dinners.remove(id)
    }

    @Synchronized
    fun putHostProfile(sub: String, introOneLiner: String?, whatImInto: String?, whatsNew: String?, interests: List<String>) {
        profiles[sub] = mapOf(
            "has_profile" to true, "intro_one_liner" to introOneLiner, "what_im_into" to whatImInto,
            "whats_new" to whatsNew, "interests" to interests,
        )
    }

    @Synchronized
    fun addTranscript(sub: String, createdAt: String, lines: List<Pair<String, String>>) {
        transcripts += sub to mapOf(
            "id" to "t${++nextId}", "created_at" to createdAt,
            "lines" to lines.map { mapOf("speaker" to it.first, "text" to it.second) },
        )
    }

    /**
     * [speaker] says [text] in [lang]: every live listener gets it as a Subtitle in its language.
     * A partial opens the speaker's utterance (or updates it), a final closes it and is kept as a
     * segment of the current session. Returns the utterance id.
     */
    @Synchronized
    fun postSpeech(speaker: String, lang: String, text: String, isFinal: Boolean): String {
        val id = (if (isFinal) openUtterances.remove(speaker) else openUtterances[speaker])
            ?: "u${++nextId}".also { if (!isFinal) openUtterances[speaker] = it }
        val now = System.currentTimeMillis()
        for (c in connections) {
            c.socket.send(gson.toJson(Subtitle(id, translate(text, lang, c.lang), c.lang, lang, text, now, !isFinal, speaker)))
        }
        val s = session
        if (isFinal && s != null) {
            val langs = (connections.map { it.lang } + lang).distinct()
            s.segments += TranslationSegment(s.segments.size + 1, now(), text, lang, langs.associateWith { translate(text, lang, it) }, speaker)
            s.languages += langs
        }
        return id
    }

    @Synchronized
    fun pcmBytes(speaker: String): Long = pcm[speaker] ?: 0L

    /** The URLs of the recordings [sub] uploaded, oldest first. */
    @Synchronized
    fun uploads(sub: String): List<String> = stored.filter { it.sub == sub }.map { it.url }

    /** [path] (without query) answers [status] with {"error": errorCode} until [clearFailures]. */
    @Synchronized
    fun fail(path: String, status: Int, errorCode: String) {
        failures[path] = status to errorCode
    }

    @Synchronized
    fun clearFailures() = failures.clear()

    private fun translate(text: String, from: String, to: String) = if (to == from) text else "[$to] $text"

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (r: Reject) {
        r.response
    }

    private fun route(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val path = requestUrl.encodedPath
        failures[path]?.let { (status, code) -> return error(status, code) }
        return when ("${request.method} $path") {
            "GET /api/status" -> ok(mapOf("status" to status()))
            "GET /ws/subtitles" -> MockResponse().withWebSocketUpgrade(
                Connection(requestUrl.queryParameter("lang") ?: "en", requestUrl.queryParameter("speaker")),
            )
            "GET /api/host-status" -> ok(mapOf("has_completed_interview" to (sub(request) in profiles)))
            "GET /api/my-gatherings" -> sub(request).let { sub ->
                ok(mapOf("gatherings" to gatherings.filter { it.first == sub }.map { it.second }))
            }
            "GET /api/dinner-events/active" -> sub(request).let { ok(mapOf("events" to dinners.values.toList())) }
            "POST /api/livekit/token" -> {
                val claims = claims(request)
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val room = body?.str("room") ?: "${body?.str("mode")}-${claims.str("sub")}"
                val token = UUID.randomUUID().toString()
                livekitRooms[token] = room
                ok(mapOf("url" to "ws://127.0.0.1:${server.port}/livekit", "token" to token, "room" to room, "name" to claims.str("name")))
            }
            "GET /livekit/validate" -> livekitRooms[requestUrl.queryParameter("token")]
                ?.let { ok(mapOf("room" to it)) } ?: error(401, "invalid_token")
            "GET /api/host/profile" -> ok(profiles[sub(request)] ?: mapOf("has_profile" to false, "interests" to emptyList<String>()))
            "GET /api/transcripts" -> sub(request).let { sub ->
                ok(mapOf("transcripts" to transcripts.filter { it.first == sub }.map { it.second }))
            }
            "GET /api/sessions" -> ok(mapOf("sessions" to sessions.reversed().map {
                TranslationSession(it.id, it.startedAt, it.endedAt, it.segments.size, it.languages.toList(), ENGINE)
            }))
            "POST /api/recordings" -> {
                val sub = sub(request)
                val file = "$url/recordings/${++nextId}/".toHttpUrl().newBuilder()
                    .addPathSegment(requestUrl.queryParameter("filename") ?: "recording").build()
                stored += Upload(sub, file.encodedPath, file.toString(), request.body.readByteArray())
                ok(mapOf("url" to file.toString()))
            }
            else -> when {
                request.method == "GET" && path.startsWith("/api/sessions/") ->
                    sessions.find { it.id == path.removePrefix("/api/sessions/") }?.let {
                        ok(TranslationSessionDetail(it.id, it.startedAt, it.endedAt, it.segments.toList(), it.languages.toList(), ENGINE))
                    }
                request.method == "GET" -> stored.find { it.path == path }?.let {
                    MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(it.bytes))
                }
                else -> null
            } ?: error(404, "not_found")
        }
    }

    private fun status() = ServerStatus(
        active = connections.any { it.speaker != null },
        mock = true,
        listeners = connections.size,
        languages = connections.map { it.lang }.distinct(),
        supportedLanguages = Language.ALL.map { it.code },
        engine = ENGINE,
    )

    /** The ID token's claims; a missing or invalid token ends the request with a 401. */
    private fun claims(request: RecordedRequest): JsonObject {
        val header = request.getHeader("Authorization")
        if (header == null || !header.startsWith("Bearer ")) throw Reject(error(401, "missing_authorization_bearer"))
        val claims = runCatching {
            val payload = header.removePrefix("Bearer ").split('.')[1]
            gson.fromJson(String(Base64.getUrlDecoder().decode(payload)), JsonObject::class.java)
        }.getOrNull()
        val exp = runCatching { claims?.get("exp")?.asLong }.getOrNull()
        val problem = when {
            claims == null -> "the token does not decode"
            claims.str("sub").isNullOrBlank() -> "the token has no sub"
            exp != null && exp <= System.currentTimeMillis() / 1000 -> "the token has expired"
            else -> return claims
        }
        throw Reject(error(401, "invalid_google_token", problem))
    }

    private fun sub(request: RecordedRequest): String = claims(request).str("sub")!!

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun ok(body: Any) = json(200, body)

    private fun error(status: Int, code: String, message: String? = null) = json(status, mapOf("error" to code, "message" to message))

    private fun json(status: Int, body: Any) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    @Synchronized
    private fun opened(c: Connection) {
        connections += c
        val s = session ?: Session(UUID.randomUUID().toString().take(8), now()).also { sessions += it; session = it }
        s.languages += c.lang
    }

    @Synchronized
    private fun gone(c: Connection) {
        if (connections.remove(c) && connections.isEmpty()) {
            session?.endedAt = now()
            session = null
        }
    }

    @Synchronized
    private fun received(c: Connection, bytes: Int) {
        if (c.speaker != null) pcm[c.speaker] = (pcm[c.speaker] ?: 0L) + bytes
    }

    /** One live subtitle connection: its listener language and, for a sender, its speaker. */
    private inner class Connection(val lang: String, val speaker: String?) : WebSocketListener() {
        lateinit var socket: WebSocket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            opened(this)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = received(this, bytes.size)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(this)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(this)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(this)
    }

    private companion object {
        const val ENGINE = "stand-in"
    }
}
