package com.example.a44sim.data.repository

import android.content.Context
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.AuthResponse
import com.example.a44sim.data.model.LoginRequest
import com.example.a44sim.data.model.RegisterRequest
import com.example.a44sim.data.model.VerifyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

class AppRepository(context: Context) {

    private val api: ApiService = ApiClient.getApiService(context)

    val sessionManager = SessionManager.getInstance(context)



    /**
     * Reads the error body once. Empty, non-JSON or unreadable bodies all fall back to the
     * status-code message instead of throwing.
     */
    private fun extractErrorMessage(response: Response<*>): String {
        return try {
            val errorStr = response.errorBody()?.string()
            if (!errorStr.isNullOrEmpty()) {
                val obj = org.json.JSONObject(errorStr)
                // Prefers "error", then "message", then the status code, so an empty or missing
                // "error" key never yields a blank message.
                obj.optString("error", obj.optString("message", "Request failed with code ${response.code()}"))
            } else "Request failed with code ${response.code()}"
        } catch (e: Exception) {
            "Request failed with code ${response.code()}"
        }
    }

    // ── Auth ──────────────────────────────────────────────────

    suspend fun login(identifier: String, password: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Only the identifier is trimmed; the password is sent exactly as typed.
                val res = api.login(LoginRequest(identifier.trim(), password))
                if (res.isSuccessful && res.body() != null) {
                    // Session is saved only when the response carries a user. A missing token
                    // keeps the stored one rather than clearing it. The body is still returned as
                    // success even without a user.
                    res.body()!!.also { auth ->
                        auth.user?.let { user ->
                            sessionManager.saveSession(
                                auth.token ?: sessionManager.token,
                                user.id, user.username, user.email, user.role
                            )
                        }
                    }.let { Result.success(it) }
                } else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Same success and failure handling as login, so registering with a user in the response signs
     * the user in.
     */
    suspend fun register(username: String, email: String, password: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                val res = api.register(
                    RegisterRequest(username.trim(), email.trim(), password)
                )
                if (res.isSuccessful && res.body() != null) {
                    res.body()!!.also { auth ->
                        auth.user?.let { user ->
                            sessionManager.saveSession(
                                auth.token ?: sessionManager.token,
                                user.id, user.username, user.email, user.role
                            )
                        }
                    }.let { Result.success(it) }
                } else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun verifyOtp(email: String, code: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Both email and code are trimmed, so pasted codes with stray spaces still match.
                val res = api.verify(VerifyRequest(email.trim(), code.trim()))
                if (res.isSuccessful && res.body() != null) {
                    res.body()!!.also { auth ->
                        auth.user?.let { user ->
                            sessionManager.saveSession(
                                auth.token ?: sessionManager.token,
                                user.id, user.username, user.email, user.role
                            )
                        }
                    }.let { Result.success(it) }
                } else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

}
