package com.torvarix.app.data

import com.torvarix.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sign-in, registration and the signed-in profile. Each sign-in returns a [LoginResult] whose
 * token is the bearer for every other client.
 */
class AuthApi(private val baseUrl: String = BuildConfig.API_BASE_URL) {
    private val client = ApiHttp.shared
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun login(username: String, password: String): LoginResult =
        post("/auth/login", PasswordAuthRequest.serializer(), PasswordAuthRequest(username, password))

    suspend fun register(username: String, password: String): LoginResult =
        post("/auth/register", PasswordAuthRequest.serializer(), PasswordAuthRequest(username, password))

    suspend fun loginWithGoogle(idToken: String): LoginResult =
        post("/auth/google", GoogleLoginRequest.serializer(), GoogleLoginRequest(idToken))

    /** Ends the session on the server. Best effort: the caller clears the local session anyway. */
    suspend fun logout(token: String) {
        runCatching {
            execute(
                Request.Builder().url("$baseUrl/auth/logout")
                    .header("Authorization", "Bearer $token")
                    .post(ByteArray(0).toRequestBody(null))
                    .build(),
            )
        }
    }

    /** The signed-in profile; a 401 means the token is no longer valid. */
    suspend fun me(token: String): UserProfile {
        val body = execute(
            Request.Builder().url("$baseUrl/me").header("Authorization", "Bearer $token").get().build(),
        )
        return json.decodeFromString(UserProfile.serializer(), body)
    }

    private suspend fun <B> post(path: String, serializer: KSerializer<B>, body: B): LoginResult {
        val request = Request.Builder().url(baseUrl + path)
            .post(json.encodeToString(serializer, body).toRequestBody(jsonMedia))
            .build()
        return json.decodeFromString(LoginResult.serializer(), execute(request))
    }

    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A 401 on a call made with a token means that token is no longer valid; a 401 on a
            // sign-in (wrong password) stays an ApiException with the server's message.
            if (response.code == 401 && request.header("Authorization") != null) throw LoginRequiredException()
            if (!response.isSuccessful) throw ApiException(authError(body, response.code), status = response.code)
            body
        }
    }
}

/**
 * Extra fields would otherwise make decoding throw.
 */
private val errorJson = Json { ignoreUnknownKeys = true }

/** Extract the `error` message from an error response body, or fall back to the HTTP status code. */
internal fun authError(body: String, code: Int): String {
    val parsed = try {
        errorJson.decodeFromString<AuthApiError>(body).error
    } catch (e: Exception) {
        // Unparsable bodies fall back to e.g. "HTTP 502".
        null
    }
    return parsed ?: "HTTP $code"
}
