package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.SettingRow
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppRepository()
    private val sessionManager = SessionManager()

    private var depositPollingJob: Job? = null

    // Activity counters
    var numbersUsedCount by mutableIntStateOf(0)

    var esimsBoughtCount by mutableIntStateOf(0)

    /**
     * Crypto payment reconciliation: polls deposits every 4s (up to 60 times).
     */
    fun startCryptoDepositPolling(depositId: String) {
        // Only one loop may run; a second would race on depositHistory and the polling flag.
        depositPollingJob?.cancel()
        isDepositPolling = true
        depositPollingJob = viewModelScope.launch {
            var pollCount = 0
            // Either exit stops the loop: 60 polls or isDepositPolling turning false, which the
            // payment callback also does. At 4 s per poll, a deposit that never settles is watched
            // for about 240 s.
            while (pollCount < 60 && isDepositPolling) {
                // The delay comes before the request, so the first check happens 4 s after the
                // start, not at once.
                delay(4000)
                pollCount++
                val result = repository.getDeposits()
                if (result.isSuccess) {
                    val deposits = result.getOrThrow()
                    // History is replaced on every successful poll, even when the deposit is still
                    // pending.
                    depositHistory.clear()
                    depositHistory.addAll(deposits)

                    val matchingDeposit = deposits.find { it.id == depositId }
                    // A missing deposit gives a null status, and null.equals returns false, so
                    // polling simply continues.
                    if (matchingDeposit?.status.equals("APPROVED", ignoreCase = true)) {
                        isDepositPolling = false
                        inAppBrowserUrl = null
                        depositSuccessMessage = if (isBangla) {
                            "ক্রিপ্টো পেমেন্ট সফল হয়েছে! ব্যালেন্স যোগ করা হয়েছে।"
                        } else {
                            "Crypto Payment Successful! Your balance has been credited."
                        }
                        loadWallet()
                        break
                    } else if (matchingDeposit?.status.equals("REJECTED", ignoreCase = true)) {
                        isDepositPolling = false
                        inAppBrowserUrl = null
                        showToast(if (isBangla) "পেমেন্ট বাতিল হয়েছে।" else "Payment was rejected.")
                        break
                    }
                }
            }
            // Clears the flag after a timeout or a break. A cancelled job stops inside delay and
            // does not reach this line.
            isDepositPolling = false
        }
    }

    /**
     * Checks the active deposit after the payment return callback.
     */
    fun onInAppBrowserPaymentCallback() {
        val depId = activeDepositId ?: return
        viewModelScope.launch {
            // Wait a moment before verifying
            delay(1000)

            // "auto" deposits are checked by id through verifyDeposit, which accepts "credited" or
            // "approved". Other methods are matched in the full deposit list.
            if (selectedDepositMethod == "auto") {
                val result = repository.verifyDeposit(depId)
                if (result.isSuccess) {
                    val status = result.getOrThrow()
                    if (status.equals("credited", ignoreCase = true) || status.equals("approved", ignoreCase = true)) {
                        // Also ends any running crypto poll loop at its next check.
                        isDepositPolling = false
                        inAppBrowserUrl = null
                        depositSuccessMessage = if (!isBangla) {
                            "Payment Successful! Your balance has been credited."
                        } else {
                            "পেমেন্ট সফল হয়েছে! ব্যালেন্স যোগ করা হয়েছে।"
                        }
                        loadWallet()
                        loadDepositHistory()
                    }
                }
            } else {
                // Other methods: refresh history and check the deposit's status
                val result = repository.getDeposits()
                if (result.isSuccess) {
                    val deposits = result.getOrThrow()
                    depositHistory.clear()
                    depositHistory.addAll(deposits)

                    val matchingDeposit = deposits.find { it.id == depId }
                    if (matchingDeposit?.status.equals("APPROVED", ignoreCase = true)) {
                        isDepositPolling = false
                        inAppBrowserUrl = null
                        depositSuccessMessage = if (!isBangla) {
                            "Payment Successful! Your balance has been credited."
                        } else {
                            "পেমেন্ট সফল হয়েছে! ব্যালেন্স যোগ করা হয়েছে।"
                        }
                        loadWallet()
                    }
                }
            }
        }
    }

    fun closeInAppBrowser() {
        inAppBrowserUrl = null
        loadWallet()
        loadDepositHistory()
    }

    fun loadDepositHistory() {
        if (!sessionManager.isLoggedIn()) return
        isDepositHistoryLoading = true
        viewModelScope.launch {
            val result = repository.getDeposits()
            // Cleared before the result check, so a failed request does not leave loading shown.
            isDepositHistoryLoading = false
            if (result.isSuccess) {
                val deposits = result.getOrThrow()
                depositHistory.clear()
                depositHistory.addAll(deposits)
            }
        }
    }

    fun addTopup(amount: Int) {
        // Automatically pre-select amount and trigger deposit initiate
        presetAmount = amount.toDouble()
        // Every method other than "crypto", including "auto", goes to the BDT flow.
        if (selectedDepositMethod == "crypto") {
            initiateCryptoDeposit()
        } else {
            initiateBdtDeposit()
        }
    }

    /**
     * Rebuilt on each read, so default country and currency show current values.
     */
    val settingsList: List<SettingRow>
        get() = listOf(
            SettingRow("Auto-refund uncollected numbers", "On"),
            SettingRow("Push notifications", "Codes only"),
            SettingRow("Default country", userDefaultCountry),
            SettingRow("Currency", currentCurrency),
            SettingRow("Two-factor authentication", "Off"),
            SettingRow("API keys", "Active"),
            SettingRow("Help & support", "")
        )

    fun loadProfile() {
        if (sessionManager.isLoggedIn()) {
            loadWallet()
            refreshUserData()
            loadHistory()
        }
    }
}
