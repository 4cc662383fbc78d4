package com.peldanor.sponic.network

/** Asks the host API for a LiveKit room token for the signed-in user. */
class LivekitTokenClient {
    data class Response(val url: String = "", val token: String = "", val room: String = "", val name: String? = null)

    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result()
    }

    /** [room] null lets the server choose the room for [mode] (the user's own interview room). */
    suspend fun requestToken(idToken: String, mode: String, room: String?): Result {
        val body = HostApi.json(mapOf("mode" to mode, "room" to room))
        val reply = HostApi.call("${HostApi.hostUrl()}/api/livekit/token", idToken, body)
        return if (reply.ok) Result.Ok(reply.parse()) else Result.Error(reply.code, reply.errorCode, reply.message)
    }
}
