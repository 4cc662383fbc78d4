package com.peldanor.sponic.network

/** The gatherings the signed-in user is registered for, as SubtitleClient.fetchMyGatherings returns them. */
object MyGatheringsClient {
    data class Gathering(
        val id: Int = 0,
        val label: String? = null,
        val livekit_room_name: String? = null,
        val event_date: String? = null,
        val event_time: String? = null,
        val event_timezone: String? = null,
        val lifecycle: String? = null,
    ) {
        /** Open for joining: its lobby is open or the dinner is under way. */
        fun is_joinable_now(): Boolean = lifecycle == "lobby_open" || lifecycle == "in_progress"
    }
}
