package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.EsimOrderDto
import com.example.a44sim.data.model.EsimPackageOption
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.data.model.RegionalBundle
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val repository = AppRepository.getInstance(application)
    private val sessionManager = SessionManager(application)
    private val stack = mutableListOf<String>()

    // ── eSIM catalog ──────────────────────────────────────────
    val esimDestinations = mutableStateListOf<EsimDestination>()
    private val isEsimDestinationsLoadingState = mutableStateOf(false)
    var isEsimDestinationsLoading: Boolean
        get() = isEsimDestinationsLoadingState.value
        set(value) { isEsimDestinationsLoadingState.value = value }

    val regionalBundles: List<RegionalBundle> = emptyList()

    val esimPackages = mutableStateListOf<EsimPackageOption>()
    private val isEsimPackagesLoadingState = mutableStateOf(false)
    var isEsimPackagesLoading: Boolean
        get() = isEsimPackagesLoadingState.value
        set(value) { isEsimPackagesLoadingState.value = value }

    // ── eSIM picker screen state ──────────────────────────────
    private val esimCategoryState = mutableStateOf("All")
    var esimCategory: String
        get() = esimCategoryState.value
        set(value) { esimCategoryState.value = value }

    private val esimSortByState = mutableStateOf("price")
    var esimSortBy: String
        get() = esimSortByState.value
        set(value) { esimSortByState.value = value }

    private val esimSearchQueryState = mutableStateOf("")
    var esimSearchQuery: String
        get() = esimSearchQueryState.value
        set(value) { esimSearchQueryState.value = value }

    val filteredEsimDestinations: List<EsimDestination>
        get() {
            val query = esimSearchQuery.trim().lowercase()
            // "All" puts global and regional entries before countries. The price sort is stable,
            // so equal prices keep that order.
            var list = when (esimCategory) {
                "Countries" -> esimDestinations.filter { it.tier == "country" }
                "Regional"  -> esimDestinations.filter { it.tier == "regional" }
                "Global"    -> esimDestinations.filter { it.tier == "global" }
                else -> esimDestinations.filter { it.tier == "global" || it.tier == "regional" } +
                        esimDestinations.filter { it.tier == "country" }
            }
            // A non-blank query replaces the category result entirely, so "Countries" plus a
            // search can return regional entries too.
            if (query.isNotEmpty()) {
                // A search looks through every destination, whatever the category
                list = esimDestinations.filter {
                    it.name.lowercase().contains(query) ||
                    it.code.lowercase().contains(query) ||
                    it.location.lowercase().contains(query)
                }
            }
            // Apply sorting based on esimSortBy
            list = when (esimSortBy) {
                "price" -> list.sortedBy { it.fromPrice }
                else -> list
            }
            return list
        }

    // ── eSIM package picker state ─────────────────────────────
    private val selectedEsimDestinationState = mutableStateOf<EsimDestination?>(null)
    var selectedEsimDestination: EsimDestination?
        get() = selectedEsimDestinationState.value
        set(value) { selectedEsimDestinationState.value = value }

    private val selectedPackageIndexState = mutableIntStateOf(0)
    var selectedPackageIndex: Int
        get() = selectedPackageIndexState.intValue
        set(value) { selectedPackageIndexState.intValue = value }

    /** Price of the selected package for the selected destination, or the first one. */
    fun getCurrentPackagePrice(): Double {
        if (esimPackages.isEmpty()) return 0.0
        // Returns 0.0 when there are no packages or no destinations at all.
        val dest = selectedEsimDestination ?: esimDestinations.firstOrNull() ?: return 0.0
        // The index can be stale after the list is replaced. Clamping keeps it in range, and size
        // - 1 is at least 0 because the list is non-empty here.
        val selectedPkgIndex = selectedPackageIndex.coerceIn(0, esimPackages.size - 1)
        return esimPackages[selectedPkgIndex].calculatePrice(dest.fromPrice)
    }

    fun loadEsimDestinations() {
        // The flag is set before launch, so repeated calls during a load start only one request.
        if (isEsimDestinationsLoading) return
        isEsimDestinationsLoading = true
        viewModelScope.launch {
            val result = repository.getEsimDestinations()
            isEsimDestinationsLoading = false
            result.onSuccess { list ->
                esimDestinations.clear()
                esimDestinations.addAll(list)
            }.onFailure {
                // On failure the list is emptied rather than left showing earlier data.
                esimDestinations.clear()
            }
        }
    }

    fun pickEsimDestination(destination: EsimDestination) {
        selectedEsimDestination = destination
        // Resets the choice before the new package list arrives.
        selectedPackageIndex = 0
        go("esim-pkg")
        loadPackagesForDestination(destination)
    }

    private fun loadPackagesForDestination(destination: EsimDestination) {
        // A call while packages are loading is dropped, not queued.
        if (isEsimPackagesLoading) return
        // Falls back to the code when location is an empty string.
        val slug = destination.location.ifEmpty { destination.code }
        isEsimPackagesLoading = true
        viewModelScope.launch {
            val result = repository.getEsimPackages(slug)
            isEsimPackagesLoading = false
            result.onSuccess { list ->
                val previous = esimPackages.getOrNull(selectedPackageIndex)
                esimPackages.clear()
                esimPackages.addAll(list)
                selectedPackageIndex = when {
                    // previous was read before the clear, so a package equal to the earlier choice
                    // keeps its selection. Otherwise the second package is preselected when there
                    // are at least two, else the first.
                    previous != null && list.indexOf(previous) >= 0 -> list.indexOf(previous)
                    list.size > 1 -> 1
                    else -> 0
                }
            }.onFailure {
                esimPackages.clear()
                selectedPackageIndex = 0
            }
        }
    }

    fun payEsim() {
        // The login check comes first, so a signed-out user is sent to auth even with no packages
        // loaded.
        if (!sessionManager.isLoggedIn) {
            showToast("Please sign in to purchase an eSIM")
            go("auth")
            return
        }
        if (esimPackages.isEmpty()) return
        val pkg = esimPackages[selectedPackageIndex.coerceIn(0, esimPackages.size - 1)]
        val price = getCurrentPackagePrice()
        // Example: balance 10.0 and price 12.5 is refused. Balance 20.0 and price 12.5 leaves 7.5
        // after the purchase.
        if (balance < price) {
            showToast("Insufficient balance to buy this package")
            return
        }
        isBuyingEsim = true
        viewModelScope.launch {
            val result = repository.buyEsim(pkg.code)
            isBuyingEsim = false
            result.onSuccess { dto ->
                latestPurchasedEsim = dto
                // Deduct the price locally, rounded and never below zero.
                balance = maxOf(0.0, repository.roundUsd(balance - price))
                // Clear the back stack before showing the success screen.
                stack.clear()
                setCurrentScreen("esim-done")
                // The local deduction shows at once, and these reloads then refresh the list,
                // wallet and user data.
                loadMyEsims()
                loadWallet()
                refreshUserData()
            }.onFailure { err ->
                showToast(err.message ?: "Could not complete eSIM purchase")
            }
        }
    }

    // ── eSIM purchase ─────────────────────────────────────────
    private val latestPurchasedEsimState = mutableStateOf<EsimOrderDto?>(null)
    var latestPurchasedEsim: EsimOrderDto?
        get() = latestPurchasedEsimState.value
        set(value) { latestPurchasedEsimState.value = value }

    private val isBuyingEsimState = mutableStateOf(false)
    var isBuyingEsim: Boolean
        get() = isBuyingEsimState.value
        set(value) { isBuyingEsimState.value = value }

    // ── My eSIMs ──────────────────────────────────────────────
    val myEsims = mutableStateListOf<MyEsim>()
    private val isMyEsimsLoadingState = mutableStateOf(false)
    var isMyEsimsLoading: Boolean
        get() = isMyEsimsLoadingState.value
        set(value) { isMyEsimsLoadingState.value = value }

}
