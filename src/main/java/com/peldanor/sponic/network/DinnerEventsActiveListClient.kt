/*
 * Fetches the active dinners with one authenticated GET through HostApi and wraps the outcome: Ok
 * with the parsed events, or Error with the HTTP status (0 when the server was unreachable) and
 * the error code.
 */
package com.peldanor.sponic.network

/** The dinners whose lobby is open or which are under way, from the host API. */
class DinnerEventsActiveListClient {
    /**
     * Property names match the JSON keys, since Gson maps fields by name.
     */
    data class Participant(val first_name: String? = null, val display_name: String? = null)

    data class Event(
        val id: Int = 0,
        val label: String = "",
        val lifecycle: String = "",
        val livekit_room_name: String? = null,
        val participant_count: Int = 0,
        val participants: List<Participant> = emptyList(),
    )

    data class Response(val events: List<Event> = emptyList())

    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(val statusCode: Int, val errorCode: String) : Result()
    }

    suspend fun fetchActive(idToken: String): Result {
        val reply = HostApi.call("${HostApi.hostUrl()}/api/dinner-events/active", idToken)
        return if (reply.ok) Result.Ok(reply.parse()) else Result.Error(reply.code, reply.errorCode)
    }
}
