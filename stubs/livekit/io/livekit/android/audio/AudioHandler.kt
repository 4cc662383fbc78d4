// Stand-in for the LiveKit Android SDK (see README): written from DinnerHostScreen's calls only, no media.
package io.livekit.android.audio

/** What AudioOptions.audioHandler takes. */
interface AudioHandler

/** Leaves the device audio alone. */
class NoAudioHandler : AudioHandler
