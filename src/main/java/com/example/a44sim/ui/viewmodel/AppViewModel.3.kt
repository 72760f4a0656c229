package com.example.a44sim.ui.viewmodel

import android.app.Application
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.launch

// Account actions (password reset, password change, sign-in and registration) that call the
// repository in the background and report the outcome through the view model's state and toasts.
// Used here, declared elsewhere in the class:
// fun swap(screen: String)
// fun showToast(msg: String)
// private fun setCurrentUser(dto: UserDto)
// private fun setAuthLoading(z: Boolean)
// fun setAuthError(s: String?)
// fun setPendingVerificationEmail(s: String?)
// fun setAuthMode(s: String)
// var resetEmail: String
// var balance: Double
// val sessionManager: SessionManager
// fun refreshUserData()
class AppViewModel(application: Application) : AndroidViewModel(application) {

    val repository = AppRepository()

    fun requestPasswordReset(email: String) {
        // Only the trimmed address is checked here, and only the trimmed form is stored as
        // resetEmail on success.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) { setAuthError("Enter a valid email address"); return }
        setAuthLoading(true); setAuthError(null)
        viewModelScope.launch {
            val result = repository.forgotPassword(email)
            // Loading is cleared before the result is handled, so both the success and failure
            // branches run with it already off.
            setAuthLoading(false)
            result
                .onSuccess { setResetEmail(email.trim()); setAuthMode("reset"); showToast("If this account exists, a reset code has been sent") }
                .onFailure { setAuthError(it.message ?: "Could not send reset code") }
        }
    }

    fun resetPassword(code: String, password: String) {
        // The code must be exactly six digits, because matches() tests the whole string. The
        // password length must be 8 to 128, both inclusive.
        if (!Regex("[0-9]{6}").matches(code) || password.length !in 8..128) { setAuthError("Enter the 6-digit code and a password of 8–128 characters"); return }
        setAuthLoading(true); setAuthError(null)
        viewModelScope.launch {
            // This relies on resetEmail having been set by a successful requestPasswordReset. It
            // is cleared again after a successful reset.
            val result = repository.resetPassword(resetEmail, code, password)
            setAuthLoading(false)
            result
                .onSuccess { response ->
                    setCurrentUser(response.user); setAuthMode("login"); resetEmail = ""
                    swap("home"); refreshUserData(); showToast("Password reset successfully")
                }
                .onFailure { setAuthError(it.message ?: "Could not reset password") }
        }
    }

    var isChangingPassword by mutableStateOf(false)
        private set

    fun changePassword(current: String, next: String, confirm: String, onSuccess: () -> Unit) {
        // Nothing is sent unless the new password is 8 to 128 characters, equals confirm, and
        // current is not blank.
        if (next.length !in 8..128 || next != confirm || current.isBlank()) { showToast("Check the current password and matching new passwords (8–128 characters)"); return }
        isChangingPassword = true
        viewModelScope.launch {
            val result = repository.changePassword(current, next)
            isChangingPassword = false
            result
                .onSuccess { showToast("Password changed"); onSuccess() }
                .onFailure { showToast(it.message ?: "Could not change password") }
        }
    }

    fun login(identifier: String, pass: String) {
        if (identifier.isBlank() || pass.isBlank()) {
            setAuthError("Please enter both email/username and password")
            return
        }
        setAuthError(null)
        setAuthLoading(true)
        viewModelScope.launch {
            val result = repository.login(identifier, pass)
            setAuthLoading(false)
            result
                .onSuccess { response ->
                    if (response.verify == true && !response.email.isNullOrBlank()) {
                        setPendingVerificationEmail(response.email)
                        setAuthMode("verify")
                        showToast("Verification code sent to ${response.email}")
                    } else {
                        // If no user is returned, the screen still goes home and user data is
                        // refreshed.
                        response.user?.let { user ->
                            setCurrentUser(user)
                            // balanceUsd is preferred. Otherwise the local balance is divided by
                            // usdRate, so a balance of 900 at a rate of 90 gives 10.0. A missing
                            // balance counts as 0.
                            balance = user.balanceUsd ?: ((user.balance ?: 0.0) / sessionManager.usdRate)
                            showToast("Welcome back, ${user.username}!")
                            swap("home")
                            refreshUserData()
                        } ?: swap("home").also { refreshUserData() }
                    }
                }
                .onFailure {
                    val message = it.message ?: "Sign in failed"
                    // A "Confirm your email" failure, matched case-insensitively, keeps the typed
                    // identifier as the pending verification address.
                    if (message.contains("Confirm your email", ignoreCase = true)) { setPendingVerificationEmail(identifier); setAuthMode("verify"); setAuthError(message) } else setAuthError(message)
                }
        }
    }

    fun register(username: String, email: String, pass: String) {
        if (username.isBlank() || email.isBlank() || pass.isBlank()) {
            setAuthError("Please fill in all fields")
            return
        }
        // Only a minimum length is enforced here.
        if (pass.length < 8) {
            setAuthError("Password must be at least 8 characters")
            return
        }
        setAuthError(null)
        setAuthLoading(true)
        viewModelScope.launch {
            val result = repository.register(username, email, pass)
            setAuthLoading(false)
            result
                .onSuccess { response ->
                    if (response.verify == true || !response.email.isNullOrBlank()) {
                        setPendingVerificationEmail(response.email ?: email)
                        setAuthMode("verify")
                        showToast("Code sent to ${response.email ?: email}")
                    } else {
                        response.user?.let { user ->
                            setCurrentUser(user)
                            // Only balanceUsd is used here, with no rate conversion.
                            balance = user.balanceUsd ?: 0.0
                            showToast("Account created successfully!")
                            swap("home")
                            refreshUserData()
                        } ?: run { swap("home"); refreshUserData() }
                    }
                }
                .onFailure {
                    setAuthError(it.message ?: "Registration failed")
                }
        }
    }

}
