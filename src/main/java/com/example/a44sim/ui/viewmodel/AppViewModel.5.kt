package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.ActiveSms
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.model.StatsRow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application.applicationContext)

    val filteredSmsCountries: List<SmsCountry>
        get() {
            // A blank or whitespace-only query leaves the list unfiltered.
            val query = smsCountrySearchQuery.trim().lowercase()
            val baseList = if (query.isEmpty()) {
                smsCountries
            } else {
                smsCountries.filter { c ->
                    c.name.lowercase().contains(query) ||
                        c.countrySlug.lowercase().contains(query) ||
                        c.dialCode.lowercase().contains(query) ||
                        c.code.lowercase().contains(query)
                }
            }
            return when (countrySortBy) {
                "popularity" -> baseList.sortedByDescending { it.popularity }
                "rate" -> baseList.sortedByDescending { it.rate }
                // Countries without their own price fall back to the selected service's price
                else -> baseList.sortedWith(compareBy { country ->
                    if (country.actualPrice > 0) {
                        country.actualPrice
                    } else {
                        // With no selected service, unpriced countries sort as 0.0, ahead of every
                        // priced country.
                        selectedSmsService?.price ?: 0.0
                    }
                })
            }
        }

    var showStatsSheet by mutableStateOf(false)
    var statsService by mutableStateOf<SmsService?>(null)
    val statsRows = mutableStateListOf<StatsRow>()
    var isStatsLoading by mutableStateOf(false)
    var statsPeriod by mutableStateOf("24frs")
    var statsSortBy by mutableStateOf("price_desc")

    /**
     * Any value other than "qty" or "price", including the default, sorts by price descending.
     */
    val filteredStatsRows: List<StatsRow>
        get() = when (statsSortBy) {
            "qty" -> statsRows.sortedByDescending { it.qty }
            "price" -> statsRows.sortedBy { it.price }
            else -> statsRows.sortedByDescending { it.price }
        }

    fun openStats(service: SmsService? = null) {
        // With no argument, selection or loaded service, the sheet is not opened.
        val target = service ?: selectedSmsService ?: services.firstOrNull() ?: return
        statsService = target
        showStatsSheet = true
        loadStatsForService(target, statsPeriod)
    }

    fun dismissStats() {
        showStatsSheet = false
    }

    fun changeStatsPeriod(period: String) {
        statsPeriod = period
        // Without a stats service the period is only stored and used by the next open.
        statsService?.let { loadStatsForService(it, period) }
    }

    fun loadStatsForService(service: SmsService, period: String = statsPeriod) {
        // An empty product slug falls back to the lowercased name, the same rule offers loading
        // uses.
        val hsSlug = service.productSlug.ifEmpty { service.name.lowercase() }
        isStatsLoading = true
        // Cleared before the request so rows for a previous service or period never show while
        // loading.
        statsRows.clear()
        viewModelScope.launch {
            repository.getStats(hsSlug, period)
                .onSuccess { rows ->
                    isStatsLoading = false
                    // Cleared again so overlapping responses replace each other instead of
                    // appending.
                    statsRows.clear()
                    statsRows.addAll(rows)
                }
                .onFailure { ex ->
                    isStatsLoading = false
                    showToast("Could not load stats: ${ex.message}")
                }
        }
    }

    var selectedSmsService by mutableStateOf<SmsService?>(null)
    var selectedSmsCountry by mutableStateOf<SmsCountry?>(null)
    var isBuyingNumber by mutableStateOf(false)

    fun loadServices() {
        if (isServicesLoading) return
        isServicesLoading = true
        viewModelScope.launch {
            repository.getServices()
                .onSuccess { list ->
                    isServicesLoading = false
                    services.clear()
                    services.addAll(list)
                }
                .onFailure {
                    isServicesLoading = false
                    // On failure the list is emptied rather than keeping the previous services.
                    services.clear()
                }
        }
    }

    fun pickSmsService(service: SmsService) {
        selectedSmsService = service
        // The previous country belongs to another service's offers, so it is reset.
        selectedSmsCountry = null
        go("sms-cty")
        loadOffersForService(service)
    }

    private fun loadOffersForService(service: SmsService) {
        // Only one offers request runs at a time; a call made while one is loading is dropped.
        if (isCountriesLoading) return
        val hsSlug = service.productSlug.ifEmpty { service.name.lowercase() }
        isCountriesLoading = true
        viewModelScope.launch {
            repository.getOffers(hsSlug)
                .onSuccess { list ->
                    isCountriesLoading = false
                    smsCountries.clear()
                    smsCountries.addAll(list)
                }
                .onFailure { ex ->
                    isCountriesLoading = false
                    showToast("Could not load country rates: ${ex.message}")
                }
        }
    }

    var activeSms by mutableStateOf<ActiveSms?>(null)
        internal set

    var pendingBuyCountry by mutableStateOf<SmsCountry?>(null)
    var showBuyConfirmDialog by mutableStateOf(false)

    fun pickSmsCountry(country: SmsCountry) {
        if (selectedSmsService == null) return
        selectedSmsCountry = country

        // The chosen country is kept when redirecting to sign-in.
        if (!sessionManager.isLoggedIn()) {
            showToast("Please sign in to order a number")
            go("auth")
            return
        }

        pendingBuyCountry = country
        showBuyConfirmDialog = true
    }

    fun dismissBuyConfirm() {
        showBuyConfirmDialog = false
        pendingBuyCountry = null
    }

}
