package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.App
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.BannerItem
import com.example.a44sim.data.model.SupportChannel
import com.example.a44sim.data.model.UserDto
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val sessionManager = SessionManager(application)

    // Auth Triggers
    var currentUser by mutableStateOf<UserDto?>(null)
        private set
    var isAuthLoading by mutableStateOf(false)
        private set
    var authError by mutableStateOf<String?>(null)
    var pendingVerificationEmail by mutableStateOf<String?>(null)
    var authMode by mutableStateOf("login")
    var resetEmail by mutableStateOf("")

    /**
     * Requires the Application to be App. Any other type makes this cast throw when the view model
     * is created.
     */
    val repository = (application as App).db.let { db ->
        AppRepository(
            boundNumberDao = db.boundNumberDao(),
            esimDao = db.esimDao(),
            smsActivationDao = db.smsActivationDao(),
            depositRequestDao = db.depositRequestDao(),
            appNotificationDao = db.appNotificationDao(),
            sessionManager = sessionManager
        )
    }

    // Dynamic Site Settings
    val banners = mutableStateListOf<BannerItem>()
    var activeBannerIndex by mutableIntStateOf(0)
    private var bannerSlideJob: Job? = null

    val supportChannels = mutableStateListOf<SupportChannel>()
    var showLiveSupportDialog by mutableStateOf(false)

    // Default Country Trigger
    var userDefaultCountry by mutableStateOf("USA")
    var showCountryPickerDialog by mutableStateOf(false)

    fun setDefaultCountry(country: String) {
        userDefaultCountry = country
        sessionManager.setDefaultCountry(country)
    }

    /**
     * Backed by Compose state so screen changes trigger recomposition, while only this class can
     * set it.
     */
    private val currentScreenState = mutableStateOf("auth")
    var currentScreen: String
        get() = currentScreenState.value
        private set(value) { currentScreenState.value = value }
    private val stack = mutableListOf<String>()
    fun canGoBack(): Boolean = stack.isNotEmpty()

    private var toastJob: Job? = null
    private val toastMessageState = mutableStateOf<String?>(null)
    var toastMessage: String?
        get() = toastMessageState.value
        private set(value) { toastMessageState.value = value }

    // Live deposit methods from site settings (refreshed while the app is open)
    val livePaymentMethods = mutableStateListOf<AppPaymentMethod>()

    private var lastSettingsRevision: String? = null
    private var isSiteSettingsLoading = false
    private var liveRefreshJob: Job? = null

    fun startBannerTimer() {
        bannerSlideJob?.cancel()
    }

    fun nextBanner() {
        if (banners.isNotEmpty()) {
            // Wraps forwards, so index 2 with 3 banners becomes 0.
            activeBannerIndex = (activeBannerIndex + 1) % banners.size
        }
    }

    fun prevBanner() {
        if (banners.isNotEmpty()) {
            // Wraps backwards, so index 0 with 3 banners becomes 2.
            activeBannerIndex = (if (activeBannerIndex > 0) activeBannerIndex else banners.size) - 1
        }
    }

    fun selectBanner(index: Int) {
        if (index in banners.indices) {
            activeBannerIndex = index
        }
    }

    fun openUrl(context: android.content.Context, url: String) {
        if (url.isBlank()) return
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            // Needed when the context is not an Activity. Otherwise startActivity throws.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            showToast("Could not open link")
        }
    }

    private var lastCatalogRefreshMs = 0L

    fun loadSiteSettings() {
        // Stops overlapping fetches when the 5-second loop fires while a request is still pending.
        // The flag is cleared before the result is applied, so a failure never leaves it stuck.
        if (isSiteSettingsLoading) return
        isSiteSettingsLoading = true
        viewModelScope.launch {
            val result = repository.getSiteSettings()
            isSiteSettingsLoading = false
            result.onSuccess { settings ->
                banners.clear()
                banners.addAll(settings.banners)
                bannerHeight = settings.bannerHeight

                supportChannels.clear()
                supportChannels.addAll(settings.support)

                livePaymentMethods.clear()
                livePaymentMethods.addAll(settings.paymentMethods)
                minDepositBdt = settings.minDepositBdt
                gatewayBdtEnabled = settings.gatewayBdtEnabled
                gatewayCryptoEnabled = settings.gatewayCryptoEnabled
                depositInstructions = settings.depositInstructions

                // Keeps the selected manual channel pointing at a method that still exists. The
                // first live method is used when the old one was removed.
                if (livePaymentMethods.isNotEmpty() && livePaymentMethods.none { it.id == selectedManualChannel }) {
                    selectedManualChannel = livePaymentMethods.first().id
                }
                // Moves the selected deposit method off a gateway that settings just disabled.
                // Only the currently selected method is checked, in this order.
                if (selectedDepositMethod == "auto" && !gatewayBdtEnabled) {
                    selectedDepositMethod = when { gatewayCryptoEnabled -> "crypto"; else -> "manual" }
                } else if (selectedDepositMethod == "crypto" && !gatewayCryptoEnabled) {
                    selectedDepositMethod = when { gatewayBdtEnabled -> "auto"; else -> "manual" }
                } else if (selectedDepositMethod == "manual" && livePaymentMethods.isEmpty()) {
                    selectedDepositMethod = when { gatewayBdtEnabled -> "auto"; else -> "crypto" }
                }

                startBannerTimer()

                // Reload the catalog whenever the settings revision changes.
                if (settings.settingsRevision != null && settings.settingsRevision != lastSettingsRevision) {
                    lastSettingsRevision = settings.settingsRevision
                    refreshCatalog()
                }
            }
            if (result.exceptionOrNull() != null) {
                banners.clear()
                supportChannels.clear()
                livePaymentMethods.clear()
                gatewayBdtEnabled = false
                gatewayCryptoEnabled = false
                depositInstructions = ""
                // Clearing the remembered revision makes the next successful load treat any
                // revision as new and refresh the catalog.
                lastSettingsRevision = null
            }
        }
    }

    private fun refreshCatalog() {
        lastCatalogRefreshMs = android.os.SystemClock.elapsedRealtime()
        loadServices()
        loadEsimDestinations()
        selectedSmsService?.let { loadOffersForService(it) }
        selectedEsimDestination?.let { loadPackagesForDestination(it) }
    }

    /** Every 5 seconds: balance + payment lists. Catalog prices every 60s (or when settingsRevision changes). */
    fun startLiveRefresh() {
        // Prevents a second polling loop. Each loop would otherwise fire its own requests every 5
        // seconds.
        if (liveRefreshJob?.isActive == true) return
        liveRefreshJob = viewModelScope.launch {
            while (true) {
                // This call starts its own coroutine and returns immediately, so the delay below
                // does not wait for it.
                loadSiteSettings()
                // SystemClock.elapsedRealtime is monotonic, so wall-clock changes cannot skip or
                // force a catalog refresh.
                if (android.os.SystemClock.elapsedRealtime() - lastCatalogRefreshMs >= 60_000) {
                    refreshCatalog()
                }
                if (sessionManager.isLoggedIn()) {
                    refreshAccountOnly()
                    if (currentScreen == "wallet") loadDepositHistory()
                }
                kotlinx.coroutines.delay(5_000)
            }
        }
    }

    fun stopLiveRefresh() {
        liveRefreshJob?.cancel()
        liveRefreshJob = null
    }

    // ===== NAVIGATION =====
    fun go(screen: String) {
        // Pushes the current screen so back() can return to it. swap() replaces the screen without
        // pushing.
        stack.add(currentScreen)
        currentScreen = screen
        toastMessage = null
    }

    fun swap(screen: String) {
        currentScreen = screen
        toastMessage = null
    }

    fun back() {
        if (stack.isNotEmpty()) {
            currentScreen = stack.removeAt(stack.size - 1)
        } else {
            // With an empty stack, back always lands on "home".
            currentScreen = "home"
        }
        toastMessage = null
    }

    fun navigateTab(tabScreen: String) {
        // Tab switches reset history, so back from a tab goes to "home".
        stack.clear()
        currentScreen = tabScreen
        toastMessage = null
        // Load specific API events for the corresponding sections on tab click
        when (tabScreen) {
            "home" -> refreshUserData()
            "sms-svc" -> loadServices()
            "history" -> loadHistory()
            "wallet" -> loadWallet()
            "my-esims" -> loadMyEsims()
            "esim-cty" -> loadEsimDestinations()
            "profile" -> loadProfile()
        }
    }

    fun showToast(msg: String) {
        toastMessage = msg
        // Cancels the earlier timer so it cannot clear this newer message early. Each message gets
        // a full 2.5 seconds.
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(2500)
            toastMessage = null
        }
    }

    fun copyText(context: android.content.Context, label: String, text: String, toastText: String = "Copied to clipboard") {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        showToast(toastText)
    }

}
