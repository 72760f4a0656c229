package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.AuthResponse
import com.example.a44sim.data.model.ChangePasswordRequest
import com.example.a44sim.data.model.ForgotPasswordRequest
import com.example.a44sim.data.model.ResetPasswordRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Password recovery, reset and change run on the IO dispatcher; the session is
// stored again whenever the server hands back a token.
class AppRepository(
    private val api: ApiService,
    val sessionManager: SessionManager
) {

    suspend fun forgotPassword(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Exceptions from the call are returned as a failure instead of being thrown to the
        // caller.
        try {
            val res = api.forgotPassword(ForgotPasswordRequest(email.trim()))
            if (res.isSuccessful) Result.success(Unit)
            else Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun resetPassword(email: String, code: String, password: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            // Email and code are trimmed, but the password is sent exactly as typed, since its
            // spaces count.
            val res = api.resetPassword(ResetPasswordRequest(email.trim(), code.trim(), password))
            val body = res.body()
            // A 2xx reply without a user is still reported as a failure, because the session
            // cannot be rebuilt without the user fields.
            if (res.isSuccessful && body?.user != null) {
                // Keep the current token when the server does not send a new one
                sessionManager.saveSession(
                    body.token ?: sessionManager.getToken(),
                    body.user.id,
                    body.user.username,
                    body.user.email,
                    body.user.role
                )
                Result.success(body)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun changePassword(current: String, next: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Both passwords go out untrimmed.
            val res = api.changePassword(ChangePasswordRequest(current, next))
            if (res.isSuccessful) {
                val body = res.body()
                // The session is rewritten only when a new token arrives, reusing the stored user
                // fields; with no token the stored session stays as it was and the call still
                // succeeds.
                body?.token?.let {
                    sessionManager.saveSession(
                        it,
                        sessionManager.getUserId(),
                        sessionManager.getUsername(),
                        sessionManager.getEmail(),
                        sessionManager.getRole()
                    )
                }
                Result.success(Unit)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

}
