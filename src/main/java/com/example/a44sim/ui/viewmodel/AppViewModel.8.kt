package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.data.model.WalletTx
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val repository = AppRepository(application)
    private val sessionManager = SessionManager(application)

    val myEsims = mutableStateListOf<MyEsim>()

    fun loadMyEsims() {
        if (!sessionManager.isLoggedIn()) return
        setMyEsimsLoading(true)
        viewModelScope.launch {
            val result = repository.getMyEsims()
            setMyEsimsLoading(false)
            result.onSuccess { list ->
                myEsims.clear()
                myEsims.addAll(list)
            }
            result.onFailure { e ->
                showToast("Failed to load your eSIMs: ${e.message}")
            }
        }
    }

    // Refunds the eSIM at the given index.
    fun refundMyEsim(index: Int) {
        if (index < 0 || index >= myEsims.size) return
        // The eSIM is captured before the call, so the refund targets the item at tap time.
        val esim = myEsims[index]
        viewModelScope.launch {
            repository.esim.myRefund(esim.id)
                .onSuccess {
                    myEsims.removeAt(index)
                    // The wallet is credited locally with the eSIM price instead of being
                    // reloaded.
                    setBalance(balance + esim.price)
                    if (esimDetail?.id == esim.id) esimDetail = null
                    showToast("Refunded $${"%.2f".format(esim.price)} to your wallet.")
                }
                .onFailure { e -> showToast(e.message ?: "Refund failed") }
        }
    }

    // Wallet
    val topupAmounts = listOf(5, 10, 25, 50, 100)
    val transactions = mutableStateListOf<WalletTx>()
    var isWalletLoading by mutableStateOf(false)
        
    // Deposit state
    var depositTab by mutableStateOf("money")
    var selectedDepositMethod by mutableStateOf("")
    var depositCustomAmount by mutableStateOf("")
    var selectedDepositPreset by mutableStateOf<Double?>(null)
    var depositAcceptedPolicy by mutableStateOf(false)
    var selectedManualChannel by mutableStateOf("")
    
    // Fields for Manual
    var manualSenderNumber by mutableStateOf("")
    var manualTrxId by mutableStateOf("")
    val livePaymentMethods = mutableStateListOf<AppPaymentMethod>()
    
    // Gateway status
    var minDepositBdt by mutableStateOf(500.0)
    var gatewayBdtEnabled by mutableStateOf(true)
    var gatewayCryptoEnabled by mutableStateOf(true)
    var depositInstructions by mutableStateOf("")
    /**
     * If no method matches the selected id (including an empty selection), the first method is
     * used. The result is null only when the list is empty.
     */
    val currentManualMethod: AppPaymentMethod? get() = livePaymentMethods.find { it.id == selectedManualChannel } ?: livePaymentMethods.firstOrNull()

    // User inputs for the fields of manual payment methods
    val manualFieldValues = mutableStateMapOf<String, String>()

    fun setManualFieldValue(key: String, value: String) {
        manualFieldValues[key] = value
        // Keep the sender number and transaction id in sync
        if (key == "sender_number" || key.contains("sender") || key.contains("phone")) {
            manualSenderNumber = value
        }
        if (key == "transaction_id" || key.contains("trx") || key.contains("hash") || key.contains("reference")) {
            manualTrxId = value
        }
    }

    // Falls back to a non-blank sender number or transaction id for matching keys
    fun getManualFieldValue(key: String): String {
        // A stored value always wins, even when it is blank. The shared sender or transaction id
        // is used only for keys never set here.
        return manualFieldValues[key] ?: when {
            (key == "sender_number" || key.contains("sender") || key.contains("phone")) && manualSenderNumber.isNotBlank() -> manualSenderNumber
            (key == "transaction_id" || key.contains("trx") || key.contains("hash") || key.contains("reference")) && manualTrxId.isNotBlank() -> manualTrxId
            else -> ""
        }
    }

    // In-app browser
    var inAppBrowserUrl by mutableStateOf<String?>(null)
    var inAppBrowserTitle by mutableStateOf("")
    
    // Deposit polling state
    var activeDepositId by mutableStateOf<String?>(null)
    var isDepositPolling by mutableStateOf(false)
    var depositSuccessMessage by mutableStateOf<String?>(null)

    fun loadWallet() {
        // Site settings load even for logged-out users.
        loadSiteSettings()
        if (!sessionManager.isLoggedIn()) return
        isWalletLoading = true
        viewModelScope.launch {
            val result = repository.getAccountTransactions()
            // Cleared before the result is handled, so loading ends on failure too. A failure
            // leaves the old transactions in place.
            isWalletLoading = false
            result.onSuccess { (stats, txs) ->
                stats?.let {
                    setBalance(it.balanceUsd)
                    setNumbersUsedCount(it.numbersUsed)
                    setEsimsBoughtCount(it.esimsBought)
                }
                transactions.clear()
                transactions.addAll(txs)
            }
        }
    }

    fun setPresetAmount(preset: Double) {
        selectedDepositPreset = preset
        // Whole values drop the ".0", so 500.0 shows as "500" and 2.5 stays "2.5".
        depositCustomAmount = if (preset % 1.0 == 0.0) preset.toInt().toString() else preset.toString()
    }

    fun onCustomAmountChanged(value: String) {
        depositCustomAmount = value
        val asDouble = value.toDoubleOrNull()
        // A preset stays highlighted only when the typed text parses to exactly one of the preset
        // values. Either list counts, so "10" selects 10.0 on either tab, and "abc" or "" clears
        // the selection.
        selectedDepositPreset = if (asDouble != null && (bdtPresets.contains(asDouble) || cryptoPresets.contains(asDouble))) asDouble else null
    }

    // Deposit limits, presets and history
    val minDepositUsd: Double = ((minDepositBdt / bdtToUsdRate) * 100.0).toInt() / 100.0
    val bdtPresets: List<Double> = listOf(500.0, 1000.0, 2000.0, 5000.0)
    val cryptoPresets: List<Double> = listOf(5.0, 10.0, 25.0, 50.0)

    val depositHistory = mutableStateListOf<DepositDto>()
    var isDepositHistoryLoading by mutableStateOf(false)
    var isDepositSubmitting by mutableStateOf(false)

}
