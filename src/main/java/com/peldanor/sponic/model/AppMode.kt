package com.peldanor.sponic.model

/** What the live subtitle screen does: only show subtitles, or also stream the microphone. */
enum class AppMode {
    SUBTITLES, BOTH
}
