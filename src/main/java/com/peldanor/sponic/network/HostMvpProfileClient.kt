package com.peldanor.sponic.network

/** What the AI host learned about the signed-in user in the interview, from the host API. */
class HostMvpProfileClient {
    data class Response(
        val has_profile: Boolean = false,
        val intro_one_liner: String? = null,
        val what_im_into: String? = null,
        val whats_new: String? = null,
        val interests: List<String> = emptyList(),
    )

    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(val errorCode: String) : Result()
    }

    suspend fun fetchProfile(idToken: String): Result {
        val reply = HostApi.call("${HostApi.hostUrl()}/api/host/profile", idToken)
        return if (reply.ok) Result.Ok(reply.parse()) else Result.Error(reply.errorCode)
    }
}
