package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max

class AppViewModel(
    application: Application,
    private val repository: AppRepository,
    private val sessionManager: SessionManager
) : AndroidViewModel(application) {

    private var countdownJob: Job? = null
    private var pollingJob: Job? = null

    // ==========================================
    // HISTORY
    // ==========================================
    var historyFilter by mutableStateOf("")
    val historyList = mutableStateListOf<HistoryRecord>()
    var isHistoryLoading by mutableStateOf(false)

    // "All" shows every record; otherwise match the status case-insensitively.
    val filteredHistory: List<HistoryRecord>
        get() = if (historyFilter == "All") {
            historyList
        } else {
            historyList.filter { it.status.equals(historyFilter, ignoreCase = true) }
        }

    // ==========================================
    // ESIM CATALOG
    // ==========================================
    val esimDestinations = mutableStateListOf<EsimDestination>()
    var isEsimDestinationsLoading by mutableStateOf(false)

    // ==========================================
    // PURCHASE & ORDER LIFECYCLE
    // ==========================================
    fun confirmBuySmsNumber(operator: String, confirmedPrice: Double?) {
        val c = pendingBuyCountry ?: return
        val s = selectedSmsService ?: return

        // The price comes from the first available source: the confirmed price, then the country's
        // price if it is positive, then the service price.
        val actualPrice = confirmedPrice ?: if (c.actualPrice > 0) c.actualPrice else s.price
        // The balance is checked before any request, so an unaffordable purchase never reaches the
        // repository.
        if (getBalance() < actualPrice) {
            showToast("Insufficient balance for this number")
            return
        }

        isBuyingNumber = true
        viewModelScope.launch {
            // An empty slug falls back to the lowercased display name, so "Canada" becomes
            // "canada".
            val countrySlug = c.countrySlug.ifEmpty { c.name.lowercase() }
            val serviceSlug = s.productSlug.ifEmpty { s.name.lowercase() }

            val result = repository.buySmsNumber(
                countrySlug = countrySlug,
                countryName = c.name,
                countryCode = c.code,
                serviceSlug = serviceSlug,
                serviceName = s.name,
                serviceKey = s.key,
                operator = operator,
                serviceIcon = s.iconUrl,
                countryFlag = c.flagUrl
            )

            // This purchase state is reset before the result is inspected, so the dialog closes on
            // both success and failure.
            isBuyingNumber = false
            showBuyConfirmDialog = false
            pendingBuyCountry = null

            result.onSuccess { resp ->
                setActiveSms(resp.active)
                val srvBalanceBdt = resp.balanceBdt
                val srvRate = sessionManager.getUsdRate()
                // The server balance is in BDT and is converted using the stored rate. For
                // example, 1200 BDT at a rate of 120 gives 10.0 USD. A rate of zero or less skips
                // the division.
                if (srvBalanceBdt != null && srvRate > 0) {
                    // Use the server-reported balance when available.
                    setBalance(repository.roundUsd(srvBalanceBdt / srvRate))
                } else {
                    // Fallback: deduct locally from current balance.
                    val newBal = getBalance() - resp.active.price
                    // The locally deducted balance is clamped so it never goes below zero.
                    setBalance(max(0.0, repository.roundUsd(newBal)))
                }
                go("sms-active")
                startActiveOrderLifecycle(resp.active.orderId)
                refreshUserData()
            }

            result.onFailure { e ->
                showToast(e.message ?: "Failed to order number")
            }
        }
    }

    private fun startActiveOrderLifecycle(orderId: String) {
        // Jobs from any earlier order are cancelled so only one countdown and one poll run at a
        // time.
        countdownJob?.cancel()
        pollingJob?.cancel()

        countdownJob = viewModelScope.launch {
            // The active order's expiresSeconds is decremented in place once per second. The loop
            // ends when the order is cleared or reaches zero.
            while (getActiveSms() != null && (getActiveSms()?.expiresSeconds ?: 0) > 0) {
                kotlinx.coroutines.delay(1000)
                getActiveSms()?.let {
                    if (it.expiresSeconds > 0) {
                        it.expiresSeconds--
                    }
                }
            }
        }

        // Without an order id, no polling runs and only the countdown advances.
        if (orderId.isNotEmpty()) {
            pollingJob = viewModelScope.launch {
                // Polling every three seconds continues until an OTP arrives, the order is
                // cleared, or it expires.
                while (getActiveSms() != null && getActiveSms()?.otp == null && (getActiveSms()?.expiresSeconds ?: 0) > 0) {
                    kotlinx.coroutines.delay(3000)

                    // The order may have been cleared during the delay.
                    val currentSms = getActiveSms() ?: break
                    val res = repository.pollOrder(orderId, currentSms)

                    res.onSuccess { updatedSms ->
                        setActiveSms(updatedSms)
                        if (updatedSms.otp != null) {
                            showToast("SMS Code Received!")
                            pollingJob?.cancel()
                            refreshUserData()
                        }
                    }
                }
            }
        }
    }

    fun cancelActiveNumber() {
        val currentSms = getActiveSms() ?: return
        viewModelScope.launch {
            val result = repository.cancelOrder(
                currentSms.orderId,
                currentSms.activationId,
                currentSms.serviceKey,
                currentSms.countrySlug
            )
            result.onSuccess { resp ->
                if (resp.refunded) {
                    // Prefer the server-reported balance when present.
                    val srvBal = resp.balanceUsd
                    if (srvBal != null) {
                        setBalance(repository.roundUsd(srvBal))
                    } else {
                        val newBal = repository.roundUsd(getBalance() + currentSms.price)
                        setBalance(newBal)
                    }
                    showToast("Order cancelled and refunded.")
                }
                // Both jobs stop whether or not a refund was issued.
                countdownJob?.cancel()
                pollingJob?.cancel()
                setActiveSms(null)
                go("sms-history")
                loadHistory()
                refreshUserData()
            }
            result.onFailure { e ->
                // Even if the call fails, locally clear the order so the UI doesn't get stuck.
                countdownJob?.cancel()
                pollingJob?.cancel()
                setActiveSms(null)
                go("sms-history")
                showToast(e.message ?: "Could not cancel order.")
            }
        }
    }

    fun finishActiveNumber() {
        val currentSms = getActiveSms() ?: return
        viewModelScope.launch {
            // The result is not checked, so the order is cleared locally either way.
            repository.finishOrder(
                currentSms.orderId,
                currentSms.activationId,
                currentSms.serviceKey,
                currentSms.countrySlug
            )
            countdownJob?.cancel()
            pollingJob?.cancel()
            setActiveSms(null)
            go("sms-history")
            loadHistory()
        }
    }

    // ==========================================
    // HISTORY
    // ==========================================
    fun loadHistory() {
        // Does nothing while logged out and leaves the loading flag unchanged.
        if (!sessionManager.isLoggedIn) return
        isHistoryLoading = true
        viewModelScope.launch {
            val res = repository.getHistory()
            isHistoryLoading = false
            res.onSuccess { records ->
                historyList.clear()
                historyList.addAll(records)

                // The first record returned sets the candidate default country.
                val latestCountry = records.firstOrNull()?.countryName
                if (!latestCountry.isNullOrBlank()) {
                    // Common aliases are normalised to one name, so "us" and "usa" both become
                    // "United States".
                    val formattedCountry = when (latestCountry.lowercase()) {
                        "usa", "us", "united states" -> "United States"
                        "uk", "gb", "great britain", "england" -> "United Kingdom"
                        else -> latestCountry.replaceFirstChar { it.uppercase() }
                    }
                    // The default is only replaced while it is still "United Kingdom". Once it
                    // changes, later loads leave it alone.
                    if (sessionManager.getDefaultCountry() == "United Kingdom" && formattedCountry != "United Kingdom") {
                        setDefaultCountry(formattedCountry)
                    }
                }
            }
            res.onFailure { e ->
                showToast("Failed to load history: ${e.message}")
            }
        }
    }

}
