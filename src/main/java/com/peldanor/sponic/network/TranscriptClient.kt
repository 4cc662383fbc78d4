/*
 * Fetches transcripts with one authenticated GET through HostApi; on success the top-level
 * transcripts array is unwrapped into a list, otherwise only the error code is kept.
 */
package com.peldanor.sponic.network

/** The signed-in user's interview transcripts, from the host API. */
class TranscriptClient {
    data class Line(val speaker: String = "", val text: String = "")

    data class Transcript(val id: String = "", val created_at: String = "", val lines: List<Line> = emptyList())

    /**
     * Wrapper for the reply object; a reply without a transcripts key leaves the empty default.
     */
    private data class Response(val transcripts: List<Transcript> = emptyList())

    sealed class Result {
        data class Ok(val transcripts: List<Transcript>) : Result()
        data class Error(val errorCode: String) : Result()
    }

    suspend fun fetchTranscripts(idToken: String): Result {
        val reply = HostApi.call("${HostApi.hostUrl()}/api/transcripts", idToken)
        return if (reply.ok) Result.Ok(reply.parse<Response>().transcripts) else Result.Error(reply.errorCode)
    }
}
