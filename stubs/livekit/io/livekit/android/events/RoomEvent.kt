// Stand-in for the LiveKit Android SDK (see README): written from DinnerHostScreen's calls only, no media.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.SharedFlow

/** Room.events; the screen collects [events]. */
class EventListenable<T>(val events: SharedFlow<T>)

sealed class RoomEvent {
    object Disconnected : RoomEvent()
    class ParticipantConnected(val participant: Participant) : RoomEvent()
    class ParticipantDisconnected(val participant: Participant) : RoomEvent()
}
