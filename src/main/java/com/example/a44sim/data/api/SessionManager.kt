/*
 * Keeps the login token, the user details and the app preferences in one private SharedPreferences
 * file named "session". No field caches a value: each value is read from the store on every
 * access. isLoggedIn depends only on the token, so ApiClient's interceptor and the UI see the same
 * signed-in state. clearSession also turns guest mode off.
 */
package com.example.a44sim.data.api

import android.content.Context
import android.content.SharedPreferences

/** The signed-in session and the app's saved preferences, kept in SharedPreferences. */
class SessionManager private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * This is read on each call, so the interceptor sees a new token as soon as apply() updates
     * the in-memory store, before the write reaches disk.
     */
    val token: String? get() = prefs.getString("token", null)
    val userId: String? get() = prefs.getString("user_id", null)
    val username: String? get() = prefs.getString("username", null)
    val email: String? get() = prefs.getString("email", null)
    val role: String? get() = prefs.getString("role", null)

    fun saveSession(token: String?, userId: String?, username: String?, email: String?, role: String?) {
        // A saved session ends guest mode.
        prefs.edit()
            .putString("token", token)
            .putString("user_id", userId)
            .putString("username", username)
            .putString("email", email)
            .putString("role", role)
            .putBoolean("guest", false)
            .apply()
    }

    /** Clears the user fields only; theme, language, currency and default country stay. */
    fun clearSession() {
        // Guest mode is switched off too, so after sign-out the user is neither signed in nor a
        // guest.
        prefs.edit()
            .remove("token").remove("user_id").remove("username").remove("email").remove("role")
            .putBoolean("guest", false)
            .apply()
    }

    /**
     * A blank token counts as signed out. For example, saving "" leaves isLoggedIn() false.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    var isGuestMode: Boolean
        get() = prefs.getBoolean("guest", false)
        set(value) = prefs.edit().putBoolean("guest", value).apply()

    /**
     * The rate is stored as a string. A missing or unparsable value falls back to 130.0.
     */
    fun getUsdRate(): Double = prefs.getString("usd_rate", null)?.toDoubleOrNull() ?: 130.0
    fun saveUsdRate(rate: Double) = prefs.edit().putString("usd_rate", rate.toString()).apply()

    /**
     * Dark theme is on until setDarkTheme(false) is called.
     */
    fun isDarkTheme(): Boolean = prefs.getBoolean("dark_theme", true)
    fun setDarkTheme(dark: Boolean) = prefs.edit().putBoolean("dark_theme", dark).apply()

    fun getLocale(): String = prefs.getString("locale", "en") ?: "en"
    fun setLocale(locale: String) = prefs.edit().putString("locale", locale).apply()

    fun getCurrency(): String = prefs.getString("currency", "USD") ?: "USD"
    fun setCurrency(currency: String) = prefs.edit().putString("currency", currency).apply()

    fun getDefaultCountry(): String = prefs.getString("default_country", "United Kingdom") ?: "United Kingdom"
    fun setDefaultCountry(country: String) = prefs.edit().putString("default_country", country).apply()

    companion object {
        // The platform caches SharedPreferences, so every instance reads and writes the same store.
        fun getInstance(context: Context): SessionManager = SessionManager(context)
    }
}
