// Stand-in for the LiveKit Android SDK (see README): written from DinnerHostScreen's calls only, no media.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class Room {
    // Replayed, so events sent before the screen starts collecting still reach it.
    private val flow = MutableSharedFlow<RoomEvent>(replay = 64, extraBufferCapacity = 64)
    private val remotes = LinkedHashMap<String, RemoteParticipant>()

    val events = EventListenable(flow.asSharedFlow())
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotes.toMap()

    /** True from a successful [connect] until [disconnect]. */
    @Volatile var connected: Boolean = false
        private set

    init {
        current = this
    }

    /** Asks the server that issued [token] (GET /livekit/validate on [url]'s host) to let us in. */
    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        val validate = url.replaceFirst(Regex("^ws"), "http").toHttpUrl().newBuilder()
            .encodedPath("/livekit/validate")
            .addQueryParameter("token", token)
            .build()
        withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url(validate).build()).execute().use { response ->
                if (response.code != 200) throw IOException("could not connect: ${response.code}")
            }
        }
        connected = true
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        remotes.clear()
        flow.tryEmit(RoomEvent.Disconnected)
    }

    /** Run hook: a remote participant [identity] joins (ParticipantConnected). */
    fun addRemoteParticipant(identity: String): RemoteParticipant {
        check(connected) { "room not connected" }
        val participant = RemoteParticipant(identity)
        remotes[identity] = participant
        flow.tryEmit(RoomEvent.ParticipantConnected(participant))
        return participant
    }

    /** Run hook: remote participant [identity] leaves (ParticipantDisconnected, same instance). */
    fun removeRemoteParticipant(identity: String) {
        check(connected) { "room not connected" }
        val participant = checkNotNull(remotes.remove(identity)) { "no remote participant $identity" }
        flow.tryEmit(RoomEvent.ParticipantDisconnected(participant))
    }

    companion object {
        private val http = OkHttpClient()

        /** Run hook: the Room most recently created by LiveKit.create. */
        @Volatile var current: Room? = null
            private set
    }
}
