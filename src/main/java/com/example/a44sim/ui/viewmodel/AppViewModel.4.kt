package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.launch

// This part of AppViewModel holds OTP verification, guest mode, logout,
// balance and account refresh logic, and the search and sort filters for
// services and eSIM destinations.
// Members declared elsewhere in AppViewModel that this code uses:
// val isBangla: Boolean
// val currentCurrency: String
// fun loadSiteSettings()
// fun swap(screen: String)
// fun showToast(msg: String)
// private fun setCurrentUser(dto: UserDto?)
// private fun setAuthLoading(z: Boolean)
// fun setAuthError(s: String?)
// var pendingVerificationEmail: String?
// fun setAuthMode(s: String)
// fun loadServices()
// fun loadEsimDestinations()
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var sessionManager: SessionManager
    lateinit var repository: AppRepository
        private set

    private val balanceState = mutableDoubleStateOf(0.0)

    var balance: Double
        get() = balanceState.doubleValue
        internal set(value) { balanceState.doubleValue = value }

    private val balanceBdtState = mutableDoubleStateOf(0.0)

    // BDT balance as returned by the API; 0 when it is missing.
    var balanceBdt: Double
        get() = balanceBdtState.doubleValue
        private set(value) { balanceBdtState.doubleValue = value }

    fun formattedBalance(): String = when {
        isBangla || currentCurrency == "BDT" -> {
            // Prefer the BDT balance from the API, otherwise convert the USD balance
            val bdt = if (balanceBdt > 0.0) balanceBdt else balance * sessionManager.usdRate
            // No decimals for BDT
            "৳${Math.round(bdt)}"
        }
        else -> {
            // USD balance with two decimals
            "$" + String.format(java.util.Locale.US, "%.2f", balance)
        }
    }
    /**
     * Divides the USD balance by 0.22 and truncates, so 1.00 gives 4 (4.54 rounded down); a zero
     * or negative balance gives 0.
     */
    fun approxNumbersCount(): Int = if (balance > 0.0) (balance / 0.22).toInt() else 0

    // ═══════════════════════════════════════════════════════════
    // STATE DATA
    // ═══════════════════════════════════════════════════════════
    val services = mutableStateListOf<SmsService>()
    val smsCountries = mutableStateListOf<SmsCountry>()
    val esimDestinations = mutableStateListOf<EsimDestination>()

    // ═══════════════════════════════════════════════════════════
    // FILTERS & SEARCH STATE
    // ═══════════════════════════════════════════════════════════
    private var universalSearchQueryState by mutableStateOf("")
    var universalSearchQuery: String
        get() = universalSearchQueryState
        set(value) { universalSearchQueryState = value }

    val universalFilteredServices: List<SmsService>
        get() {
            val query = universalSearchQuery.trim().lowercase()
            // An empty or all-space query yields no results here, unlike filteredServices, which
            // then returns every service.
            if (query.isEmpty()) return emptyList()
            return services.filter {
                it.name.lowercase().contains(query) || it.productSlug.lowercase().contains(query)
            }
        }

    val universalFilteredDestinations: List<EsimDestination>
        get() {
            val query = universalSearchQuery.trim().lowercase()
            if (query.isEmpty()) return emptyList()
            return esimDestinations.filter {
                it.name.lowercase().contains(query) || it.code.lowercase().contains(query) || it.location.lowercase().contains(query)
            }
        }

    private val isServicesLoadingState = mutableStateOf(false)
    var isServicesLoading: Boolean
        get() = isServicesLoadingState.value
        set(value) { isServicesLoadingState.value = value }

    private val serviceSortByState = mutableStateOf("popular") // "price" sorts by price, anything else by popularity
    var serviceSortBy: String
        get() = serviceSortByState.value
        set(value) { serviceSortByState.value = value }

    private val isCountriesLoadingState = mutableStateOf(false)
    var isCountriesLoading: Boolean
        get() = isCountriesLoadingState.value
        set(value) { isCountriesLoadingState.value = value }

    private val smsCountrySearchQueryState = mutableStateOf("")
    var smsCountrySearchQuery: String
        get() = smsCountrySearchQueryState.value
        set(value) { smsCountrySearchQueryState.value = value }

    private val countrySortByState = mutableStateOf("popular")
    var countrySortBy: String
        get() = countrySortByState.value
        set(value) { countrySortByState.value = value }

    private val smsSearchQueryState = mutableStateOf("")
    var smsSearchQuery: String
        get() = smsSearchQueryState.value
        set(value) { smsSearchQueryState.value = value }

    val filteredServices: List<SmsService>
        get() {
            val query = smsSearchQuery.trim().lowercase()
            // A blank query keeps the whole list so that sorting still applies.
            val list = if (query.isEmpty()) services else services.filter {
                it.name.lowercase().contains(query) || it.productSlug.lowercase().contains(query)
            }
            return if (serviceSortBy == "price") {
                // Ascending by the BDT price when it is positive, otherwise by the USD price;
                // sortedWith is stable, so ties keep their list order.
                list.sortedWith(compareBy<SmsService> { it.amountBdt.takeIf { price -> price > 0 } ?: it.amountUsd })
            } else {
                // Most popular first
                list.sortedWith(compareByDescending<SmsService> { it.activationCount.takeIf { count -> count > 0 } ?: it.stock })
            }
        }

    // ═══════════════════════════════════════════════════════════
    // AUTHENTICATION
    // ═══════════════════════════════════════════════════════════
    fun verifyOtp(code: String) {
        val email = pendingVerificationEmail
        if (email.isNullOrBlank()) {
            setAuthError("Email address missing. Please sign up or sign in again.")
            return
        }
        // Rejects blank codes and any code whose length is not exactly 6.
        if (code.isBlank() || code.length != 6) {
            setAuthError("Please enter the 6-digit code from your email")
            return
        }
        // Clears any earlier error before the request so a stale message is not shown during
        // loading.
        setAuthError(null)
        setAuthLoading(true)
        viewModelScope.launch {
            val result = repository.verifyOtp(email, code)
            // Loading is cleared before the result is handled, so both success and failure reset
            // it.
            setAuthLoading(false)
            result.fold(
                onSuccess = { response ->
                    setCurrentUser(response.user)
                    balance = response.user?.balanceUsd ?: 0.0
                    showToast("Email verified successfully!")
                    // Switch to login mode after success
                    setAuthMode("login")
                    pendingVerificationEmail = null
                    swap("home")
                    refreshUserData()
                },
                onFailure = { e ->
                    setAuthError(e.message ?: "Verification failed")
                }
            )
        }
    }

    fun continueAsGuest() {
        // The guest flag is set before the refresh so that the loads that follow see guest mode.
        sessionManager.isGuestMode = true
        swap("home")
        refreshUserData()
    }

    fun logout() {
        // Local user and balance are cleared only after repository.logout() returns.
        viewModelScope.launch {
            repository.logout()
            setCurrentUser(null)
            balance = 0.0
            swap("auth")
            setAuthMode("login")
        }
    }

    // ═══════════════════════════════════════════════════════════
    // DATA FETCHING
    // ═══════════════════════════════════════════════════════════
    fun refreshUserData() {
        // Runs in order in one coroutine: the account refresh finishes before services,
        // destinations and settings start loading.
        viewModelScope.launch {
            refreshAccountOnly()
            loadServices()
            loadEsimDestinations()
            loadSiteSettings()
        }
    }

    // Refresh ONLY the account data in background — no button lock, no loading spinner
    private suspend fun refreshAccountOnly() {
        val result = repository.getMe()
        // On failure nothing changes: the user and both balances keep their previous values.
        result.onSuccess { user ->
            if (user != null) {
                setCurrentUser(user)
                // 'balance' is in BDT, 'balanceUsd' in USD
                balanceBdt = user.balance ?: 0.0
                // Uses balanceUsd when present, otherwise converts the BDT balance; for example
                // 1200 BDT at a usdRate of 120 gives 10.0.
                balance = user.balanceUsd ?: ((user.balance ?: 0.0) / sessionManager.usdRate)
            } else if (sessionManager.isLoggedIn) {
                // No user for a stored session: the session has expired
                sessionManager.clearSession()
                setCurrentUser(null)
                balanceBdt = 0.0
                balance = 0.0
                swap("auth")
            }
        }
    }

}
