// Stand-in for the LiveKit Android SDK (see README): written from DinnerHostScreen's calls only, no media.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.room.Room

object LiveKit {
    /** A new, unconnected Room; it becomes [Room.current]. */
    fun create(applicationContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room = Room()
}

class RoomOptions(val adaptiveStream: Boolean, val dynacast: Boolean)

class ConnectOptions(val autoSubscribe: Boolean)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioOutputType: AudioType, val audioHandler: AudioHandler)

sealed class AudioType {
    class MediaAudioType : AudioType()
}
