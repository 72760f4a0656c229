package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.ActiveSMS
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.BannerItem
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.EsimPackageOption
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.data.model.RegionalBundle
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.data.model.SupportChannel
import com.example.a44sim.data.model.User
import com.example.a44sim.data.model.WalletTx
import com.example.a44sim.data.repository.AppRepository
import com.example.a44sim.data.util.AppStrings
import kotlinx.coroutines.Job
import java.util.Locale

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val repository = AppRepository(application)
    val sessionManager: SessionManager = repository.getSessionManager()

    private val _isDarkTheme = mutableStateOf(sessionManager.isDarkTheme())
    var isDarkTheme: Boolean
        get() = _isDarkTheme.value
        private set(value) {
            _isDarkTheme.value = value
        }

    fun toggleTheme() {
        isDarkTheme = !isDarkTheme
        sessionManager.setDarkTheme(isDarkTheme)
    }

    /**
     * Any stored locale other than "bn" counts as English.
     */
    private val _isBangla = mutableStateOf(sessionManager.getLocale() == "bn")
    var isBangla: Boolean
        get() = _isBangla.value
        private set(value) {
            _isBangla.value = value
        }

    private val _currentCurrency = mutableStateOf(sessionManager.getCurrency())
    var currentCurrency: String
        get() = _currentCurrency.value
        private set(value) {
            _currentCurrency.value = value
        }

    /**
     * Language and currency always switch together: Bangla pairs with BDT and English with USD,
     * and both are persisted so the next launch restores the pair.
     */
    fun toggleLanguageAndCurrency() {
        if (isBangla) {
            isBangla = false
            currentCurrency = "USD"
            sessionManager.setLocale("en")
            sessionManager.setCurrency("USD")
            // Toast directly
            showToast("Language changed to English ($ USD)")
        } else {
            isBangla = true
            currentCurrency = "BDT"
            sessionManager.setLocale("bn")
            sessionManager.setCurrency("BDT")
            showToast("ভাষা পরিবর্তন করা হয়েছে বাংলা (৳ BDT)")
        }
    }

    /**
     * Reads isBangla, which is Compose state, so text built from this call follows the language
     * toggle.
     */
    fun t(key: String): String {
        return AppStrings.get(key, isBangla)
    }

    /**
     * Either Bangla or a BDT currency shows taka, so the language alone decides the symbol. Prices
     * are converted at the session's USD rate and rounded to whole taka, e.g. 1.5 USD at a rate of
     * 120 shows "৳180". Otherwise Locale.US keeps a dot decimal, as in "$1.50".
     */
    fun formatPrice(priceUsd: Double): String {
        return if (isBangla || currentCurrency == "BDT") {
            val bdt = Math.round(sessionManager.getUsdRate() * priceUsd)
            "৳$bdt"
        } else {
            String.format(Locale.US, "$%.2f", priceUsd)
        }
    }

    /**
     * Takes an amount already in taka and rounds it for display, e.g. 249.6 shows "৳250".
     */
    fun formatPriceBdt(priceBdt: Double): String {
        return if (isBangla || currentCurrency == "BDT") {
            "৳${Math.round(priceBdt)}"
        } else {
            // A rate of zero or below would break the division, so the amount is then shown
            // unconverted as dollars.
            val usd = if (sessionManager.getUsdRate() > 0) priceBdt / sessionManager.getUsdRate() else priceBdt
            // The 0.01 floor keeps small nonzero amounts from showing as "$0.00".
            val dyn = Math.max(0.01, repository.roundUsd(usd))
            String.format(Locale.US, "$%.2f", dyn)
        }
    }

    val banners = mutableStateListOf<BannerItem>()
    var bannerHeight by mutableStateOf("standard")
    var activeBannerIndex by mutableIntStateOf(0)

    val supportChannels = mutableStateListOf<SupportChannel>()
    var showLiveSupportDialog by mutableStateOf(false)

    var userDefaultCountry by mutableStateOf(sessionManager.getDefaultCountry())
    var showCountryPickerDialog by mutableStateOf(false)

    /**
     * Changed only inside this class, starting at "auth" until init picks the first screen.
     */
    var currentScreen by mutableStateOf("auth")
        private set
    private val stack = mutableListOf<String>()

    var toastMessage by mutableStateOf<String?>(null)
    private var toastJob: Job? = null

    var currentUser by mutableStateOf<User?>(null)
        private set

    var isAuthLoading by mutableStateOf(false)
        private set

    // ── Auth screen transient data ──
    var authError by mutableStateOf<String?>(null)
    var pendingVerificationEmail by mutableStateOf<String?>(null)
    var authMode by mutableStateOf("login")
    var resetEmail by mutableStateOf("")

    var isChangingPassword by mutableStateOf(false)
        private set

    var balance by mutableDoubleStateOf(0.0)
    var balanceBdt by mutableDoubleStateOf(0.0)

    var universalSearchQuery by mutableStateOf("")

    // == SMS STATE ==
    val services = mutableStateListOf<SmsService>()
    var isServicesLoading by mutableStateOf(false)
    var serviceSortBy by mutableStateOf("popularity")
    val smsCountries = mutableStateListOf<SmsCountry>()
    var isCountriesLoading by mutableStateOf(false)
    var smsCountrySearchQuery by mutableStateOf("")
    var countrySortBy by mutableStateOf("price")
    var smsSearchQuery by mutableStateOf("")
    var showStatsSheet by mutableStateOf(false)
    var statsService by mutableStateOf<SmsService?>(null)
        private set
    val statsRows = mutableStateListOf<StatsRow>()
    var isStatsLoading by mutableStateOf(false)
    var statsPeriod by mutableStateOf("rate")
    var statsSortBy by mutableStateOf("rate")
    var selectedSmsService by mutableStateOf<SmsService?>(null)
    var selectedSmsCountry by mutableStateOf<SmsCountry?>(null)
    var isBuyingNumber by mutableStateOf(false)

    // ── Active SMS tracking ──
    var activeSms by mutableStateOf<ActiveSMS?>(null)
    var pendingBuyCountry by mutableStateOf<SmsCountry?>(null)
    var showBuyConfirmDialog by mutableStateOf(false)

    // == HISTORY STATE ==
    var historyFilter by mutableStateOf("All")
    val historyList = mutableStateListOf<HistoryRecord>()
    var isHistoryLoading by mutableStateOf(false)

    // == ESIM STATE ==
    val esimDestinations = mutableStateListOf<EsimDestination>()
    var isEsimDestinationsLoading by mutableStateOf(false)

    // Regional bundles - static
    val regionalBundles = listOf(
        RegionalBundle("Europe", "39 countries, one plan", 8.5),
        RegionalBundle("Asia Pacific", "18 countries, one plan", 9.2),
        RegionalBundle("Global", "190+ countries, one plan", 24.0)
    )

    // ── eSIM packages ──
    val esimPackages = mutableStateListOf<EsimPackageOption>()
    var isEsimPackagesLoading by mutableStateOf(false)

    // ── eSIM filter/sort state ──
    var esimCategory by mutableStateOf("Popular")
    var esimSortBy by mutableStateOf("popularity")
    var esimSearchQuery by mutableStateOf("")

    // ── eSIM selection flow ──
    var selectedEsimDestination by mutableStateOf<EsimDestination?>(null)
    var selectedPackageIndex by mutableIntStateOf(0)
    var latestPurchasedEsim by mutableStateOf<MyEsim?>(null)
    var isBuyingEsim by mutableStateOf(false)

    // ── My eSIM history ──
    val myEsims = mutableStateListOf<MyEsim>()
    var isMyEsimsLoading by mutableStateOf(false)

    // == WALLET STATE ==
    val topupAmounts = listOf(5, 10, 25, 50, 100, 250)
    val transactions = mutableStateListOf<WalletTx>()
    var isWalletLoading by mutableStateOf(false)

    // --- Deposit & Live Gateways state ---
    var depositTab by mutableStateOf("recharge")
    var selectedDepositMethod by mutableStateOf("auto")
    var depositCustomAmount by mutableStateOf("")
    var selectedDepositPreset by mutableStateOf<Double?>(null)
    var depositAcceptedPolicy by mutableStateOf(true)

    // ── Manual payment state ──
    var selectedManualChannel by mutableStateOf("bkash")
    var manualSenderNumber by mutableStateOf("")
    var manualTrxId by mutableStateOf("")

    // ── Live payment methods ──
    val livePaymentMethods = mutableStateListOf<AppPaymentMethod>()

    // ── Min deposit + gateway enable flags ──
    var minDepositBdt by mutableStateOf(100.0)
    var gatewayBdtEnabled by mutableStateOf(true)
    var gatewayCryptoEnabled by mutableStateOf(true)

    // ── Gateway custom instructions ──
    var depositInstructions by mutableStateOf("")

    // ── Dynamic manual payment field values ──
    val manualFieldValues = mutableStateMapOf<String, String>()

    // ── In-app browser state ──
    var inAppBrowserUrl by mutableStateOf<String?>(null)
    var inAppBrowserTitle by mutableStateOf("Payment Gateway")

    // --- Deposit Polling & Submission state ---
    var activeDepositId by mutableStateOf<String?>(null)
    private var pollingJob: Job? = null
    var isDepositPolling by mutableStateOf(false)
    var depositSuccessMessage by mutableStateOf<String?>(null)

    /**
     * Equals the smallest crypto preset, 2.0.
     */
    private val minDepositUsd = 2.0
    private val bdtPresets = listOf(100.0, 250.0, 500.0, 1000.0, 2000.0)
    private val cryptoPresets = listOf(2.0, 5.0, 10.0, 25.0, 50.0)

    val depositHistory = mutableStateListOf<DepositDto>()
    var isDepositHistoryLoading by mutableStateOf(false)
        private set

    var isDepositSubmitting by mutableStateOf(false)
        private set

    // == COUNTER/STATS ==
    var numbersUsedCount by mutableIntStateOf(0)
    var esimsBoughtCount by mutableIntStateOf(0)

    /**
     * Private flag, unlike the UI-facing loading states, so reading or setting it causes no
     * recomposition.
     */
    private var isSiteSettingsLoading = false

    private var depositPollingJob: Job? = null
    private var lastCatalogRefreshMs = 0L
    private var lastSettingsRevision: String? = null
    private var liveRefreshJob: Job? = null
    var countdownJob: Job? = null
    private var bannerSlideJob: Job? = null

    /**
     * The banner timer and site settings start before the session check because every start screen
     * uses them. A logged-in session wins over guest mode. Guests load only the SMS services and
     * eSIM destinations, with no user data or history. With neither session, the auth screen
     * stays.
     */
    init {
        startBannerTimer()
        loadSiteSettings()
        if (sessionManager.isLoggedIn()) {
            setCurrentScreen("home")
            refreshUserData()
            loadHistory()
        } else if (sessionManager.isGuestMode()) {
            setCurrentScreen("home")
            loadServices()
            loadEsimDestinations()
        } else {
            setCurrentScreen("auth")
        }
    }
}
