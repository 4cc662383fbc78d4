// Stand-in for the LiveKit Android SDK (see README): written from DinnerHostScreen's calls only, no media.
package io.livekit.android.room.participant

/** [identity] is null for the local participant. */
open class Participant(val identity: String?) {
    /** Run hook (settable): whether this participant is speaking now. */
    @Volatile var isSpeaking: Boolean = false

    /** Run hook (settable): this participant's audio level, 0..1. */
    @Volatile var audioLevel: Float = 0f
}

class RemoteParticipant(identity: String) : Participant(identity) {
    /** Run hook: starts speaking at [level] (isSpeaking = true, audioLevel = level). */
    fun speak(level: Float) {
        audioLevel = level
        isSpeaking = true
    }

    /** Run hook: stops speaking (isSpeaking = false, audioLevel = 0). */
    fun stopSpeaking() {
        isSpeaking = false
        audioLevel = 0f
    }
}

class LocalParticipant : Participant(null) {
    /** The last value given to [setMicrophoneEnabled]. */
    @Volatile var microphoneEnabled: Boolean = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        microphoneEnabled = enabled
    }
}
