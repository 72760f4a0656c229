/*
 * Holds the app's whole UI state as Compose state in one Android view model and runs user actions
 * against AppRepository. Screens call its methods; many validate input, launch a coroutine in
 * viewModelScope, wait for a Result from the repository, and write the outcome back into the state
 * the UI reads, reporting errors through authError or a short-lived toast. Navigation is a screen
 * name plus a back stack, and language, currency, theme and default country are mirrored into
 * SessionManager so they persist. Several loops share the scope: a banner slider, a 5 s live
 * refresh, an SMS countdown and poller, and a deposit poller, each kept in a Job field so that a
 * new start either cancels or skips the old one. The balance is kept in USD, checked locally
 * before purchases, and replaced by server figures whenever the account is refreshed.
 */
package com.example.a44sim.ui.viewmodel

import android.app.Application
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.ActiveSms
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.BannerItem
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.EsimOrderDto
import com.example.a44sim.data.model.EsimPackageOption
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.data.model.RegionalBundle
import com.example.a44sim.data.model.SettingRow
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.data.model.SupportChannel
import com.example.a44sim.data.model.UserDto
import com.example.a44sim.data.model.WalletTx
import com.example.a44sim.data.repository.AppRepository
import com.example.a44sim.data.repository.PriceComparator
import com.example.a44sim.data.util.AppStrings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.max

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Declaration order matters here: sessionManager and the initial theme, locale and currency
     * states below all read from the repository while they are being initialized.
     */
    val repository = AppRepository(application)
    val sessionManager: SessionManager = repository.sessionManager

    /**
     * Seeded from the stored preference, so the theme survives restarts. The setter is private, so
     * only toggleTheme changes it.
     */
    private val _isDarkTheme = mutableStateOf(sessionManager.isDarkTheme())
    var isDarkTheme: Boolean
        get() = _isDarkTheme.value
        private set(value) {
            _isDarkTheme.value = value
        }

    /**
     * Flips the in-memory flag first and then persists the new value, so the stored preference
     * matches what the UI just switched to.
     */
    fun toggleTheme() {
        isDarkTheme = !isDarkTheme
        sessionManager.setDarkTheme(isDarkTheme)
    }

    /**
     * True only when the stored locale is exactly "bn"; any other stored value starts the app in
     * English.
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
     * Language and currency always move together: Bangla pairs with BDT and English with USD. The
     * in-memory state and the stored preferences are both updated before the toast, whose text is
     * fixed in each language rather than read through t().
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
     * Looks up a UI string by key through AppStrings in the current language. Each call re-reads
     * isBangla, so the result follows a language switch at once.
     */
    fun t(key: String): String {
        return AppStrings.get(key, isBangla)
    }

    /**
     * Takes a USD price. In Bangla or with BDT selected, it multiplies by the stored USD rate and
     * rounds to whole taka: 1.5 at a rate of 110 gives Math.round(165.0) = 165, shown as "৳165".
     * Otherwise it prints two decimals with Locale.US so the separator is a dot, as in "$1.50".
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
     * Counterpart of formatPrice for amounts already in BDT. In taka mode the amount is only
     * rounded. In USD mode it is divided by the rate, or left undivided when the rate is zero or
     * below. For example, 0.5 BDT at 120 is about 0.0042, and any rounded result under 0.01 is
     * raised so that "$0.01" shows.
     */
    fun formatPriceBdt(priceBdt: Double): String {
        return if (isBangla || currentCurrency == "BDT") {
            "৳${Math.round(priceBdt)}"
        } else {
            val usd = if (sessionManager.getUsdRate() > 0) priceBdt / sessionManager.getUsdRate() else priceBdt
            // The 0.01 floor keeps small nonzero amounts from showing as "$0.00"; zero stays "$0.00".
            val dyn = if (usd == 0.0) 0.0 else Math.max(0.01, repository.roundUsd(usd))
            String.format(Locale.US, "$%.2f", dyn)
        }
    }

    // Dynamic Site Settings
    val banners = mutableStateListOf<BannerItem>()
    /**
     * Replaced from site settings on each successful load; starts as "standard".
     */
    var bannerHeight by mutableStateOf("standard")
    /**
     * Position in banners shown by the slider. nextBanner, prevBanner and selectBanner each keep
     * it within banners.indices when they run.
     */
    var activeBannerIndex by mutableIntStateOf(0)

    val supportChannels = mutableStateListOf<SupportChannel>()
    var showLiveSupportDialog by mutableStateOf(false)

    // Default Country Trigger
    var userDefaultCountry by mutableStateOf(sessionManager.getDefaultCountry())
    var showCountryPickerDialog by mutableStateOf(false)

    // Auth Triggers
    var currentUser by mutableStateOf<UserDto?>(null)
        /**
         * Written only inside this class: by login, registration, OTP verification, password
         * reset, account refresh and logout.
         */
        private set

    /**
     * Set before each auth request starts and cleared as soon as its Result returns, before
     * success or failure is handled.
     */
    var isAuthLoading by mutableStateOf(false)
        private set

    // ── Auth screen transient data ──
    var authError by mutableStateOf<String?>(null)
    /**
     * The address the OTP is checked against. It is set by login or register when the server asks
     * for verification, or by a login failure that mentions email confirmation, and cleared by a
     * successful verifyOtp.
     */
    var pendingVerificationEmail by mutableStateOf<String?>(null)
    /**
     * The auth flows in this class set it to "login", "verify" or "reset". "reset" is entered only
     * after a reset-code request succeeds.
     */
    var authMode by mutableStateOf("login")
    /**
     * Trimmed email saved when a reset code is sent. resetPassword sends it with the code, so
     * requestPasswordReset must succeed first.
     */
    var resetEmail by mutableStateOf("")

    // == SMS STATE ==
    var showStatsSheet by mutableStateOf(false)
    /**
     * The service whose stats sheet is open. It is set only by openStats, and changeStatsPeriod
     * reloads the stats for it.
     */
    var statsService by mutableStateOf<SmsService?>(null)
        private set
    val statsRows = mutableStateListOf<StatsRow>()
    var isStatsLoading by mutableStateOf(false)
    /**
     * Passed unchanged to repository.getStats; changeStatsPeriod replaces it and reloads.
     */
    var statsPeriod by mutableStateOf("24frs")
    var statsSortBy by mutableStateOf("rate")
    var selectedSmsService by mutableStateOf<SmsService?>(null)
    /**
     * Cleared whenever a new service is picked, so a country chosen for an earlier service never
     * carries over.
     */
    var selectedSmsCountry by mutableStateOf<SmsCountry?>(null)
    /**
     * True for the length of a number purchase request, from just before it is sent until its
     * Result returns.
     */
    var isBuyingNumber by mutableStateOf(false)

    // ── Active SMS tracking ──
    var pendingBuyCountry by mutableStateOf<SmsCountry?>(null)
    /**
     * Opened together with pendingBuyCountry by pickSmsCountry. It is closed with it by
     * dismissBuyConfirm or when a purchase request returns.
     */
    var showBuyConfirmDialog by mutableStateOf(false)

    // == HISTORY STATE ==
    var historyFilter by mutableStateOf("All")
    val historyList = mutableStateListOf<HistoryRecord>()
    var isHistoryLoading by mutableStateOf(false)
    var selectedHistoryItem by mutableStateOf<HistoryRecord?>(null)
    var maskNumbers by mutableStateOf(false)
    var maskServices by mutableStateOf(false)

    // == ESIM STATE ==
    // Regional bundles - static
    val regionalBundles = listOf(
        RegionalBundle("Europe", "39 countries, one plan", 8.5),
        RegionalBundle("Asia Pacific", "18 countries, one plan", 9.2),
        RegionalBundle("Global", "190+ countries, one plan", 24.0)
    )

    // == WALLET STATE ==
    val topupAmounts = listOf(5, 10, 25, 50, 100, 250)
    /**
     * Replaced by loadWallet on each successful account-transactions load and left as is when that
     * load fails.
     */
    val transactions = mutableStateListOf<WalletTx>()
    var isWalletLoading by mutableStateOf(false)

    // --- Deposit & Live Gateways state ---
    var depositTab by mutableStateOf("auto")
    /**
     * Holds "auto", "crypto" or "manual". loadSiteSettings moves it off a gateway that has been
     * switched off, addTopup picks the crypto or BDT flow from it, and the browser callback checks
     * it to decide how to verify a deposit.
     */
    var selectedDepositMethod by mutableStateOf("auto")
    var depositCustomAmount by mutableStateOf("")
    var selectedDepositPreset by mutableStateOf<Double?>(null)
    /**
     * Each deposit flow refuses to submit while this is false.
     */
    var depositAcceptedPolicy by mutableStateOf(false)

    // ── Manual payment state ──
    var selectedManualChannel by mutableStateOf("bkash")
    /**
     * Mirror of sender-like manual fields, kept in sync by setManualFieldValue. The legacy payload
     * uses it when a method defines no fields.
     */
    var manualSenderNumber by mutableStateOf("")
    var manualTrxId by mutableStateOf("")

    // ── Live payment methods ──
    val livePaymentMethods = mutableStateListOf<AppPaymentMethod>()

    // ── Min deposit + gateway enable flags ──
    var minDepositBdt by mutableStateOf(100.0)
    /**
     * Both gateway flags are updated from site settings and switched off when settings fail to
     * load. loadSiteSettings uses them to steer selectedDepositMethod.
     */
    var gatewayBdtEnabled by mutableStateOf(true)
    var gatewayCryptoEnabled by mutableStateOf(true)

    // ── Gateway custom instructions ──
    var depositInstructions by mutableStateOf("")

    // ── In-app browser state ──
    var inAppBrowserUrl by mutableStateOf<String?>(null)
    var inAppBrowserTitle by mutableStateOf("Payment Gateway")

    // --- Deposit Polling & Submission state ---
    var activeDepositId by mutableStateOf<String?>(null)
    /**
     * Job polling the active SMS order. It is separate from depositPollingJob, which belongs to
     * deposit checks.
     */
    internal var pollingJob: Job? = null
    /**
     * Also serves as a stop signal. Both deposit polling loops test it in their loop condition, so
     * setting it false ends a loop at its next condition check.
     */
    var isDepositPolling by mutableStateOf(false)
    /**
     * Set when a deposit is confirmed as credited or approved, in the chosen language.
     */
    var depositSuccessMessage by mutableStateOf<String?>(null)

    /**
     * onCustomAmountChanged also consults this list, together with cryptoPresets, to decide
     * whether typed text matches a preset.
     */
    val bdtPresets: List<Double> = listOf(500.0, 1000.0, 2000.0, 5000.0)
    val cryptoPresets: List<Double> = listOf(5.0, 10.0, 25.0, 50.0)

    /**
     * Filled by loadDepositHistory, by the crypto poller on every pass, and by the browser
     * callback for non-auto methods.
     */
    val depositHistory = mutableStateListOf<DepositDto>()
    var isDepositHistoryLoading by mutableStateOf(false)
        private set

    var isDepositSubmitting by mutableStateOf(false)

    // == COUNTER/STATS ==
    var numbersUsedCount by mutableIntStateOf(0)
    var esimsBoughtCount by mutableIntStateOf(0)

    /**
     * A plain field, not Compose state. It only keeps loadSiteSettings from overlapping requests
     * and is cleared when the request returns, whatever the outcome.
     */
    private var isSiteSettingsLoading = false

    private var depositPollingJob: Job? = null
    /**
     * Time of the last catalog refresh on the elapsedRealtime clock. Because it starts at 0, the
     * live loop refreshes on its first pass once the device has been up for 60 s.
     */
    private var lastCatalogRefreshMs = 0L
    /**
     * Last revision seen from site settings. It is cleared on failure, so the next successful load
     * reloads the catalog even if the revision is unchanged.
     */
    private var lastSettingsRevision: String? = null
    private var liveRefreshJob: Job? = null
    var countdownJob: Job? = null
    private var bannerSlideJob: Job? = null

    /**
     * Updates the shown value and the stored preference together; loadHistory also calls this.
     */
    fun setDefaultCountry(country: String) {
        userDefaultCountry = country
        sessionManager.setDefaultCountry(country)
    }

    /**
     * Starts at "auth"; the init block then picks the real first screen.
     */
    private val currentScreenState = mutableStateOf("auth")
    var currentScreen: String
        get() = currentScreenState.value
        private set(value) { currentScreenState.value = value }
    /**
     * Back stack of screen names. go pushes, back pops, and navigateTab and a successful eSIM
     * purchase clear it; swap changes the screen without touching it.
     */
    private val stack = mutableListOf<String>()
    fun canGoBack(): Boolean = stack.isNotEmpty()

    /**
     * Timer that hides the current toast; replaced on every showToast.
     */
    private var toastJob: Job? = null
    private val toastMessageState = mutableStateOf<String?>(null)
    var toastMessage: String?
        get() = toastMessageState.value
        private set(value) { toastMessageState.value = value }

    /**
     * Cancelling the previous job keeps a single slider running. The emptiness check comes before
     * each 4 s wait, so if banners empties during a wait, one more nextBanner call still runs, and
     * it changes nothing on an empty list.
     */
    fun startBannerTimer() {
        bannerSlideJob?.cancel()
        // Advances the banner every 4 seconds while banners exist; each settings load restarts it.
        bannerSlideJob = viewModelScope.launch {
            while (banners.isNotEmpty()) {
                delay(4_000)
                nextBanner()
            }
        }
    }

    /**
     * Wraps to the first banner after the last: index 2 of 3 gives (2 + 1) % 3 = 0.
     */
    fun nextBanner() {
        if (banners.isNotEmpty()) {
            activeBannerIndex = (activeBannerIndex + 1) % banners.size
        }
    }

    /**
     * Wraps backwards: from 0 with three banners it takes the size 3 and subtracts 1 to land on 2;
     * from 2 it gives 1.
     */
    fun prevBanner() {
        if (banners.isNotEmpty()) {
            activeBannerIndex = (if (activeBannerIndex > 0) activeBannerIndex else banners.size) - 1
        }
    }

    /**
     * Indices outside the list are ignored, so the current banner stays.
     */
    fun selectBanner(index: Int) {
        if (index in banners.indices) {
            activeBannerIndex = index
        }
    }

    /**
     * Blank URLs are ignored. FLAG_ACTIVITY_NEW_TASK allows a non-Activity context to start the
     * viewer. Any failure to start it, such as no app handling the URI, ends in a toast instead of
     * an exception.
     */
    fun openUrl(context: android.content.Context, url: String) {
        if (url.isBlank()) return
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            showToast("Could not open link")
        }
    }

    /**
     * Fetches site settings, one request at a time, and copies them into state: banners, support
     * channels, payment methods, deposit minimum, gateway flags and instructions. On failure the
     * lists are emptied and both gateways are turned off, while minDepositBdt and bannerHeight
     * keep their last values.
     */
    fun loadSiteSettings() {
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

                // If the chosen manual channel is no longer offered, the first live method is
                // selected instead.
                if (livePaymentMethods.isNotEmpty() && livePaymentMethods.none { it.id == selectedManualChannel }) {
                    selectedManualChannel = livePaymentMethods.first().id
                }
                // Moves the deposit method off one that is no longer available, one step per load.
                // For example, "auto" with the BDT gateway off becomes "crypto" if that gateway is
                // on, else "manual".
                if (selectedDepositMethod == "auto" && !gatewayBdtEnabled) {
                    selectedDepositMethod = when { gatewayCryptoEnabled -> "crypto"; else -> "manual" }
                } else if (selectedDepositMethod == "crypto" && !gatewayCryptoEnabled) {
                    selectedDepositMethod = when { gatewayBdtEnabled -> "auto"; else -> "manual" }
                } else if (selectedDepositMethod == "manual" && livePaymentMethods.isEmpty()) {
                    selectedDepositMethod = when { gatewayBdtEnabled -> "auto"; else -> "crypto" }
                }

                // Restarted after the new banners are in place, so the slider resumes even if an
                // earlier loop ended on an empty list.
                startBannerTimer()

                // Reload the catalog whenever the settings revision changes.
                if (settings.settingsRevision != null && settings.settingsRevision != lastSettingsRevision) {
                    lastSettingsRevision = settings.settingsRevision
                    refreshCatalog()
                }
            }
            // Checked apart from onSuccess, so this reset runs only for a failed result.
            if (result.exceptionOrNull() != null) {
                banners.clear()
                supportChannels.clear()
                livePaymentMethods.clear()
                gatewayBdtEnabled = false
                gatewayCryptoEnabled = false
                depositInstructions = ""
                lastSettingsRevision = null
            }
        }
    }

    /**
     * Stamps the refresh time first, so the live loop's 60 s check counts from here. It then
     * reloads services and destinations and, when one is selected, the offers and packages shown
     * for it. Each load skips itself if one is already in flight.
     */
    private fun refreshCatalog() {
        lastCatalogRefreshMs = android.os.SystemClock.elapsedRealtime()
        loadServices()
        loadEsimDestinations()
        selectedSmsService?.let { loadOffersForService(it) }
        selectedEsimDestination?.let { loadPackagesForDestination(it) }
    }

    /** Every 5 seconds: balance + payment lists. Catalog prices every 60s (or when settingsRevision changes). */
    fun startLiveRefresh() {
        // A running loop is kept, so repeated calls never start a second one.
        if (liveRefreshJob?.isActive == true) return
        liveRefreshJob = viewModelScope.launch {
            while (true) {
                // loadSiteSettings returns early while a request is pending, so a slow settings
                // call does not pile up under this 5 s loop.
                loadSiteSettings()
                if (android.os.SystemClock.elapsedRealtime() - lastCatalogRefreshMs >= 60_000) {
                    refreshCatalog()
                }
                // The account refresh runs inline because refreshAccountOnly suspends. Deposit
                // history is reloaded only while the wallet screen is shown.
                if (sessionManager.isLoggedIn()) {
                    refreshAccountOnly()
                    if (currentScreen == "wallet") loadDepositHistory()
                }
                kotlinx.coroutines.delay(5_000)
            }
        }
    }

    /**
     * Nulling the job lets the next startLiveRefresh launch a fresh loop.
     */
    fun stopLiveRefresh() {
        liveRefreshJob?.cancel()
        liveRefreshJob = null
    }

    // ===== NAVIGATION =====
    fun go(screen: String) {
        // Pushes the current screen before switching, so back() returns to it.
        stack.add(currentScreen)
        currentScreen = screen
    }

    /**
     * Replaces the screen without recording history. It is used after sign-in so that back does
     * not return to the auth screen.
     */
    fun swap(screen: String) {
        currentScreen = screen
    }

    /**
     * With an empty stack it goes to "home" rather than doing nothing.
     */
    fun back() {
        if (stack.isNotEmpty()) {
            currentScreen = stack.removeAt(stack.size - 1)
        } else {
            currentScreen = "home"
        }
    }

    /**
     * Tabs act as roots: the stack is cleared, so back from a tab goes to "home", and the tab's
     * data is reloaded. Screen names without a case below only switch the screen.
     */
    fun navigateTab(tabScreen: String) {
        stack.clear()
        currentScreen = tabScreen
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

    /**
     * The previous timer is cancelled, so a new message always stays its full 2.5 s rather than
     * being cleared early by an older timer.
     */
    fun showToast(msg: String) {
        toastMessage = msg
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(2500)
            toastMessage = null
        }
    }

    /**
     * Puts the text on the system clipboard under the given label, then shows the toast text.
     */
    fun copyText(context: android.content.Context, label: String, text: String, toastText: String = "Copied to clipboard") {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        showToast(toastText)
    }

    // Account actions (password reset, password change, sign-in and registration) that call the
    // repository in the background and report the outcome through the view model's state and toasts.

    fun requestPasswordReset(email: String) {
        // The email is trimmed and then checked against Android's Patterns.EMAIL_ADDRESS. The
        // repository receives it as typed, while the trimmed form is kept in resetEmail for
        // resetPassword. The success toast reads the same whether or not the account exists.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) { authError = "Enter a valid email address"; return }
        isAuthLoading = true; authError = null
        viewModelScope.launch {
            val result = repository.forgotPassword(email)
            isAuthLoading = false
            result
                .onSuccess { resetEmail = email.trim(); authMode = "reset"; showToast("If this account exists, a reset code has been sent") }
                .onFailure { authError = it.message ?: "Could not send reset code" }
        }
    }

    fun resetPassword(code: String, password: String) {
        // Regex.matches requires the whole code to be six ASCII digits, so "12345a" and "1234567"
        // both fail. The password must be 8 to 128 characters.
        if (!Regex("[0-9]{6}").matches(code) || password.length !in 8..128) { authError = "Enter the 6-digit code and a password of 8–128 characters"; return }
        isAuthLoading = true; authError = null
        viewModelScope.launch {
            // Uses the resetEmail saved by requestPasswordReset, so this step depends on that one
            // having succeeded.
            val result = repository.resetPassword(resetEmail, code, password)
            isAuthLoading = false
            result
                .onSuccess { response ->
                    currentUser = response.user; authMode = "login"; resetEmail = ""
                    // A successful reset signs the user in: the returned user becomes currentUser,
                    // and the app moves to home without a back entry.
                    swap("home"); refreshUserData(); showToast("Password reset successfully")
                }
                .onFailure { authError = it.message ?: "Could not reset password" }
        }
    }

    /**
     * True while a password change request is pending; only changePassword sets it.
     */
    var isChangingPassword by mutableStateOf(false)
        private set

    /**
     * Validates locally before any request: the current password must not be blank, and the new
     * one must be 8–128 characters and equal to confirm. onSuccess runs only after the server
     * accepts the change, so a caller can close its dialog at that point.
     */
    fun changePassword(current: String, next: String, confirm: String, onSuccess: () -> Unit) {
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

    /**
     * Both fields must be non-blank. The request runs in the background, and the result either
     * signs the user in, asks for an email code, or sets authError.
     */
    fun login(identifier: String, pass: String) {
        if (identifier.isBlank() || pass.isBlank()) {
            authError = "Please enter both email/username and password"
            return
        }
        authError = null
        isAuthLoading = true
        viewModelScope.launch {
            val result = repository.login(identifier, pass)
            isAuthLoading = false
            result
                .onSuccess { response ->
                    if (response.verify == true && !response.email.isNullOrBlank()) {
                        // A verify answer that carries an email switches the auth screen to code
                        // entry instead of signing in.
                        pendingVerificationEmail = response.email
                        authMode = "verify"
                        showToast("Verification code sent to ${response.email}")
                    } else {
                        // With a user in the response, the state is filled at once. Without one,
                        // the app still goes home, and refreshUserData fetches the account.
                        response.user?.let { user ->
                            currentUser = user
                            // Prefers the USD balance from the server; otherwise it converts the
                            // BDT balance with the stored rate, so 550 BDT at 110 gives 5.0.
                            balance = user.balanceUsd ?: ((user.balance ?: 0.0) / sessionManager.getUsdRate())
                            showToast("Welcome back, ${user.username}!")
                            swap("home")
                            refreshUserData()
                        } ?: swap("home").also { refreshUserData() }
                    }
                }
                .onFailure {
                    val message = it.message ?: "Sign in failed"
                    // A failure whose message mentions email confirmation sends the user to code
                    // entry, using the typed identifier as the verification email.
                    if (message.contains("Confirm your email", ignoreCase = true)) { pendingVerificationEmail = identifier; authMode = "verify"; authError = message } else authError = message
                }
        }
    }

    /**
     * All three fields must be non-blank, and the password needs at least 8 characters before
     * anything is sent.
     */
    fun register(username: String, email: String, pass: String) {
        if (username.isBlank() || email.isBlank() || pass.isBlank()) {
            authError = "Please fill in all fields"
            return
        }
        if (pass.length < 8) {
            authError = "Password must be at least 8 characters"
            return
        }
        authError = null
        isAuthLoading = true
        viewModelScope.launch {
            val result = repository.register(username, email, pass)
            isAuthLoading = false
            result
                .onSuccess { response ->
                    if (response.verify == true || !response.email.isNullOrBlank()) {
                        // Verification mode is entered when the server asks for it or returns any
                        // email; the typed email is the fallback address.
                        pendingVerificationEmail = response.email ?: email
                        authMode = "verify"
                        showToast("Code sent to ${response.email ?: email}")
                    } else {
                        response.user?.let { user ->
                            currentUser = user
                            // On direct sign-up only the USD balance is read, and it defaults to
                            // 0.0.
                            balance = user.balanceUsd ?: 0.0
                            showToast("Account created successfully!")
                            swap("home")
                            refreshUserData()
                        } ?: run { swap("home"); refreshUserData() }
                    }
                }
                .onFailure {
                    authError = it.message ?: "Registration failed"
                }
        }
    }

    // This part of AppViewModel holds OTP verification, guest mode, logout,
    // balance and account refresh logic, and the search and sort filters for
    // services and eSIM destinations.

    private val balanceState = mutableDoubleStateOf(0.0)

    /**
     * USD balance that drives purchase checks and formatting. It is written by sign-in, account
     * refresh, purchases and loadWallet.
     */
    var balance: Double
        get() = balanceState.doubleValue
        internal set(value) { balanceState.doubleValue = value }

    private val balanceBdtState = mutableDoubleStateOf(0.0)

    // BDT balance as returned by the API; 0 when it is missing.
    var balanceBdt: Double
        get() = balanceBdtState.doubleValue
        private set(value) { balanceBdtState.doubleValue = value }

    /**
     * In taka mode it prefers the BDT balance from the API and otherwise converts. For example,
     * balance 2.5 with balanceBdt 0 at a rate of 110 shows "৳275", while USD mode shows "$2.50".
     */
    fun formattedBalance(): String = when {
        isBangla || currentCurrency == "BDT" -> {
            // Prefer the BDT balance from the API, otherwise convert the USD balance
            val bdt = if (balanceBdt > 0.0) balanceBdt else balance * sessionManager.getUsdRate()
            // No decimals for BDT
            "৳${Math.round(bdt)}"
        }
        else -> {
            // USD balance with two decimals
            "$" + String.format(java.util.Locale.US, "%.2f", balance)
        }
    }
    /**
     * Estimates how many numbers the balance buys at 0.22 each, truncating: a balance of 1.00
     * gives 4.545…, so 4. A zero or negative balance gives 0.
     */
    fun approxNumbersCount(): Int = if (balance > 0.0) (balance / 0.22).toInt() else 0

    // ═══════════════════════════════════════════════════════════
    // STATE DATA
    // ═══════════════════════════════════════════════════════════
    val services = mutableStateListOf<SmsService>()
    /**
     * Offers for the selected service, replaced by loadOffersForService.
     */
    val smsCountries = mutableStateListOf<SmsCountry>()

    // ═══════════════════════════════════════════════════════════
    // FILTERS & SEARCH STATE
    // ═══════════════════════════════════════════════════════════
    private var universalSearchQueryState by mutableStateOf("")
    /**
     * Shared by the two universal result lists below.
     */
    var universalSearchQuery: String
        get() = universalSearchQueryState
        set(value) { universalSearchQueryState = value }

    /**
     * Unlike filteredServices, an empty query yields no results rather than the full list.
     * Matching is a case-insensitive substring test on the name or product slug.
     */
    val universalFilteredServices: List<SmsService>
        get() {
            val query = universalSearchQuery.trim().lowercase()
            if (query.isEmpty()) return emptyList()
            return services.filter {
                it.name.lowercase().contains(query) || it.productSlug.lowercase().contains(query)
            }
        }

    /**
     * Same empty-query rule; destinations match on name, code or location.
     */
    val universalFilteredDestinations: List<EsimDestination>
        get() {
            val query = universalSearchQuery.trim().lowercase()
            if (query.isEmpty()) return emptyList()
            return esimDestinations.filter {
                it.name.lowercase().contains(query) || it.code.lowercase().contains(query) || it.location.lowercase().contains(query)
            }
        }

    /**
     * Guard for loadServices: a call made while this is true is ignored.
     */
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

    /**
     * Read by filteredSmsCountries; "popularity" and "rate" have their own orders, and anything
     * else sorts by price.
     */
    private val countrySortByState = mutableStateOf("price")
    var countrySortBy: String
        get() = countrySortByState.value
        set(value) { countrySortByState.value = value }

    private val smsSearchQueryState = mutableStateOf("")
    var smsSearchQuery: String
        get() = smsSearchQueryState.value
        set(value) { smsSearchQueryState.value = value }

    /**
     * Recomputed on each read from services, smsSearchQuery and serviceSortBy. An empty query
     * keeps every service.
     */
    val filteredServices: List<SmsService>
        get() {
            val query = smsSearchQuery.trim().lowercase()
            val list = if (query.isEmpty()) services else services.filter {
                it.name.lowercase().contains(query) || it.productSlug.lowercase().contains(query)
            }
            return if (serviceSortBy == "price") {
                // Ascending by price; sortedWith is stable, so ties keep their list order.
                list.sortedWith(SmsServiceByPrice())
            } else {
                // Most popular first
                list.sortedWith(SmsServiceByAvailableDesc())
            }
        }

    // ═══════════════════════════════════════════════════════════
    // AUTHENTICATION
    // ═══════════════════════════════════════════════════════════
    fun verifyOtp(code: String) {
        // Needs the email stored by login or register; without it, the user is told to start
        // again.
        val email = pendingVerificationEmail
        if (email.isNullOrBlank()) {
            authError = "Email address missing. Please sign up or sign in again."
            return
        }
        // Only the length is checked here, not whether the characters are digits.
        if (code.isBlank() || code.length != 6) {
            authError = "Please enter the 6-digit code from your email"
            return
        }
        authError = null
        isAuthLoading = true
        viewModelScope.launch {
            val result = repository.verifyOtp(email, code)
            isAuthLoading = false
            // On success the user is signed in directly: currentUser and the USD balance come from
            // the response, and the stored verification email is cleared.
            result.fold(
                onSuccess = { response ->
                    currentUser = response.user
                    balance = response.user?.balanceUsd ?: 0.0
                    showToast("Email verified successfully!")
                    // Switch to login mode after success
                    authMode = "login"
                    pendingVerificationEmail = null
                    swap("home")
                    refreshUserData()
                },
                onFailure = { e ->
                    authError = e.message ?: "Verification failed"
                }
            )
        }
    }

    /**
     * Guest mode is stored on the session manager, which the init block reads on the next start to
     * open home without sign-in.
     */
    fun continueAsGuest() {
        sessionManager.isGuestMode = true
        swap("home")
        refreshUserData()
    }

    /**
     * Local state is cleared only after repository.logout finishes, so the screen stays as it is
     * until then.
     */
    fun logout() {
        viewModelScope.launch {
            repository.logout()
            currentUser = null
            balance = 0.0
            swap("auth")
            authMode = "login"
        }
    }

    // ═══════════════════════════════════════════════════════════
    // DATA FETCHING
    // ═══════════════════════════════════════════════════════════
    fun refreshUserData() {
        // refreshAccountOnly suspends, so the account fetch finishes first. The three loads after
        // it each launch their own coroutine and run side by side.
        viewModelScope.launch {
            refreshAccountOnly()
            loadServices()
            loadEsimDestinations()
            loadSiteSettings()
        }
    }

    // Refresh ONLY the account data in background — no button lock, no loading spinner
    private suspend fun refreshAccountOnly() {
        // Only a successful result is handled; a failed one changes nothing and shows nothing.
        val result = repository.getMe()
        result.onSuccess { user ->
            if (user != null) {
                currentUser = user
                // 'balance' is in BDT, 'balanceUsd' in USD
                balanceBdt = user.balance ?: 0.0
                // Same USD fallback as login: balanceUsd when present, else the BDT balance
                // divided by the rate.
                balance = user.balanceUsd ?: ((user.balance ?: 0.0) / sessionManager.getUsdRate())
            } else if (sessionManager.isLoggedIn()) {
                // No user for a stored session: the session has expired
                sessionManager.clearSession()
                currentUser = null
                balanceBdt = 0.0
                balance = 0.0
                swap("auth")
            }
        }
    }

    /**
     * Filters by name, slug, dial code or code, then sorts. "popularity" and "rate" use their
     * comparators; every other value, including the default "price", uses PriceComparator.
     */
    val filteredSmsCountries: List<SmsCountry>
        get() {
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
                "popularity" -> baseList.sortedWith(SmsCountryByAvailableDesc())
                "rate" -> baseList.sortedWith(SmsCountryByRateDesc())
                else -> baseList.sortedWith(PriceComparator<SmsCountry>())
            }
        }

    /**
     * Any value other than "rate", "qty" or "price" sorts by price descending.
     */
    val filteredStatsRows: List<StatsRow>
        get() = when (statsSortBy) {
            "rate" -> statsRows.sortedWith(StatsRowByDeliveryRateDesc())
            "qty" -> statsRows.sortedWith(StatsRowByAvailableDesc())
            "price" -> statsRows.sortedWith(StatsRowByPrice())
            else -> statsRows.sortedByDescending { it.price }
        }

    /**
     * Picks the given service, else the selected one, else the first loaded one. With none of
     * these, it returns without opening the sheet.
     */
    fun openStats(service: SmsService? = null) {
        val target = service ?: selectedSmsService ?: services.firstOrNull() ?: return
        statsService = target
        showStatsSheet = true
        loadStatsForService(target, statsPeriod)
    }

    /**
     * Only hides the sheet; statsRows and statsService stay as they are.
     */
    fun dismissStats() {
        showStatsSheet = false
    }

    /**
     * The period is stored even when no service is open, so the next openStats uses it.
     */
    fun changeStatsPeriod(period: String) {
        statsPeriod = period
        statsService?.let { loadStatsForService(it, period) }
    }

    /**
     * Rows are cleared before the request, so the sheet never shows another service's data while
     * loading. An empty product slug falls back to the lower-cased name.
     */
    fun loadStatsForService(service: SmsService, period: String = statsPeriod) {
        val hsSlug = service.productSlug.ifEmpty { service.name.lowercase() }
        isStatsLoading = true
        statsRows.clear()
        viewModelScope.launch {
            repository.getStats(hsSlug, period)
                .onSuccess { rows ->
                    isStatsLoading = false
                    statsRows.clear()
                    statsRows.addAll(rows)
                }
                .onFailure { ex ->
                    isStatsLoading = false
                    showToast("Could not load stats: ${ex.message}")
                }
        }
    }

    /**
     * Skipped while a load is in flight. A failure empties the list rather than keeping stale
     * services.
     */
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
                    services.clear()
                }
        }
    }

    /**
     * Order matters: the country is reset and the country screen is pushed before the offers load
     * starts.
     */
    fun pickSmsService(service: SmsService) {
        selectedSmsService = service
        selectedSmsCountry = null
        go("sms-cty")
        loadOffersForService(service)
    }

    /**
     * A call made while a load is in flight is dropped, not queued. On failure smsCountries keeps
     * its previous contents, and a toast shows the error.
     */
    private fun loadOffersForService(service: SmsService) {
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

    /**
     * The number being tracked. It is set after purchase and replaced by each poll result, and the
     * countdown job decrements its expiresSeconds in place.
     */
    var activeSms by mutableStateOf<ActiveSms?>(null)
        internal set

    /**
     * Does nothing without a selected service. Signed-out users are sent to auth with go, so back
     * returns to the country list, and the country stays selected.
     */
    fun pickSmsCountry(country: SmsCountry) {
        if (selectedSmsService == null) return
        selectedSmsCountry = country

        if (!sessionManager.isLoggedIn()) {
            showToast("Please sign in to order a number")
            go("auth")
            return
        }

        pendingBuyCountry = country
        showBuyConfirmDialog = true
    }

    /**
     * Closes the dialog and forgets the country it was opened for, so confirmBuySmsNumber then
     * returns early.
     */
    fun dismissBuyConfirm() {
        showBuyConfirmDialog = false
        pendingBuyCountry = null
    }

    // ==========================================
    // HISTORY
    // ==========================================
    // "All" shows every record; otherwise match the status case-insensitively.
    val filteredHistory: List<HistoryRecord>
        get() = if (historyFilter == "All") {
            historyList
        } else {
            historyList.filter { it.status.equals(historyFilter, ignoreCase = true) }
        }

    // ==========================================
    // PURCHASE & ORDER LIFECYCLE
    // ==========================================
    fun confirmBuySmsNumber(operator: String, confirmedPrice: Double?) {
        // Needs both a pending country and a selected service; if either is missing, it returns
        // without a toast.
        val c = pendingBuyCountry ?: return
        val s = selectedSmsService ?: return

        // Price choice: the confirmed price if given, else the country's actualPrice when above
        // zero, else the service price. For example, null with actualPrice 0 and a service price
        // of 0.3 gives 0.3. This is only a local balance check; the request itself carries no
        // price.
        val actualPrice = confirmedPrice ?: if (c.actualPrice > 0) c.actualPrice else s.price
        if (balance < actualPrice) {
            showToast("Insufficient balance for this number")
            return
        }

        isBuyingNumber = true
        viewModelScope.launch {
            // Empty slugs fall back to the lower-cased names, as in the stats and offers loads.
            val countrySlug = c.countrySlug.ifEmpty { c.name.lowercase() }
            val serviceSlug = s.productSlug.ifEmpty { s.name.lowercase() }

            val result = repository.buySmsNumber(
                countrySlug = countrySlug,
                countryName = c.name,
                countryCode = c.code,
                productSlug = serviceSlug,
                serviceName = s.name,
                serviceKey = s.key,
                operator = operator,
                serviceIconUrl = s.iconUrl,
                countryFlagUrl = c.flagUrl
            )

            // The busy flag and the dialog are cleared before the result is examined, so both end
            // in every case.
            isBuyingNumber = false
            showBuyConfirmDialog = false
            pendingBuyCountry = null

            result.onSuccess { resp ->
                activeSms = resp.active
                // When the server returns a BDT balance and the rate is positive, balance becomes
                // that amount in USD. Otherwise the order price is subtracted locally and floored
                // at zero.
                val srvBalanceBdt = resp.balanceBdt
                val srvRate = sessionManager.getUsdRate()
                if (srvBalanceBdt != null && srvRate > 0) {
                    // Use the server-reported balance when available.
                    balance = repository.roundUsd(srvBalanceBdt / srvRate)
                } else {
                    // Fallback: deduct locally from current balance.
                    val newBal = balance - resp.active.price
                    balance = max(0.0, repository.roundUsd(newBal))
                }
                // The order screen is pushed and the countdown and polling start. The account
                // refresh that follows later replaces the local balance with the server's.
                go("sms-active")
                startActiveOrderLifecycle(resp.active.orderId)
                refreshUserData()
            }

            result.onFailure { e ->
                showToast(e.message ?: "Failed to order number")
            }
        }
    }

    /**
     * Runs two jobs for one order, first cancelling any left from a previous order. The countdown
     * lowers activeSms.expiresSeconds once a second until it reaches zero or activeSms is cleared.
     * It reads activeSms again on each tick, so it keeps counting on the objects the poller swaps
     * in.
     */
    private fun startActiveOrderLifecycle(orderId: String) {
        countdownJob?.cancel()
        pollingJob?.cancel()

        countdownJob = viewModelScope.launch {
            while (activeSms != null && (activeSms?.expiresSeconds ?: 0) > 0) {
                kotlinx.coroutines.delay(1000)
                activeSms?.let {
                    if (it.expiresSeconds > 0) {
                        it.expiresSeconds--
                    }
                }
            }
        }

        // Polling needs an order id; with an empty one, only the countdown runs. Every 3 s it asks
        // the repository for the current state, until an OTP arrives, time runs out or activeSms
        // becomes null. A failed poll is ignored, and the loop tries again.
        if (orderId.isNotEmpty()) {
            pollingJob = viewModelScope.launch {
                while (activeSms != null && activeSms?.otp == null && (activeSms?.expiresSeconds ?: 0) > 0) {
                    kotlinx.coroutines.delay(3000)

                    val currentSms = activeSms ?: break
                    val res = repository.pollOrder(orderId, currentSms)

                    res.onSuccess { updatedSms ->
                        activeSms = updatedSms
                        if (updatedSms.otp != null) {
                            showToast("SMS Code Received!")
                            // Cancelling here stops the loop at once; its condition would also end
                            // it, since otp is no longer null.
                            pollingJob?.cancel()
                            refreshUserData()
                        }
                    }
                }
            }
        }
    }

    /**
     * The current order is captured before launching, so the flow works on this order even if
     * activeSms changes meanwhile. With no active number it does nothing.
     */
    fun cancelActiveNumber() {
        val currentSms = activeSms ?: return
        viewModelScope.launch { cancelActiveNumberFlow(currentSms) }
    }

    /**
     * Same capture-then-launch pattern as cancelActiveNumber, using the finish flow.
     */
    fun finishActiveNumber() {
        val currentSms = activeSms ?: return
        viewModelScope.launch { finishActiveNumberFlow(currentSms) }
    }

    // ==========================================
    // HISTORY
    // ==========================================
    fun loadHistory() {
        // Signed-out users skip the request entirely, and historyList stays as it is.
        if (!sessionManager.isLoggedIn()) return
        isHistoryLoading = true
        viewModelScope.launch {
            val res = repository.getHistory()
            isHistoryLoading = false
            res.onSuccess { records ->
                historyList.clear()
                historyList.addAll(records)

                // The first record's country may update the default country. Common names for the
                // US and UK are normalised, and others get a capital first letter: "usa" gives
                // "United States", and "france" gives "France".
                val latestCountry = records.firstOrNull()?.countryName
                if (!latestCountry.isNullOrBlank()) {
                    val formattedCountry = when (latestCountry.lowercase()) {
                        "usa", "us", "united states" -> "United States"
                        "uk", "gb", "great britain", "england" -> "United Kingdom"
                        else -> latestCountry.replaceFirstChar { it.uppercase() }
                    }
                    // This only replaces a stored default of exactly "United Kingdom", and only
                    // with a different country.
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

    // ── eSIM catalog ──────────────────────────────────────────
    val esimDestinations = mutableStateListOf<EsimDestination>()
    private val isEsimDestinationsLoadingState = mutableStateOf(false)
    /**
     * Guard for loadEsimDestinations: a call made while this is true is ignored.
     */
    var isEsimDestinationsLoading: Boolean
        get() = isEsimDestinationsLoadingState.value
        set(value) { isEsimDestinationsLoadingState.value = value }

    // ── eSIM packages ──
    val esimPackages = mutableStateListOf<EsimPackageOption>()
    private val isEsimPackagesLoadingState = mutableStateOf(false)
    var isEsimPackagesLoading: Boolean
        get() = isEsimPackagesLoadingState.value
        set(value) { isEsimPackagesLoadingState.value = value }

    // ── eSIM picker screen state ──────────────────────────────
    private val esimCategoryState = mutableStateOf("All")
    /**
     * "Countries", "Regional" and "Global" filter by tier. Any other value, including "All", shows
     * global and regional destinations first, then country ones.
     */
    var esimCategory: String
        get() = esimCategoryState.value
        set(value) { esimCategoryState.value = value }

    private val esimSortByState = mutableStateOf("price")
    /**
     * Only "price" sorts; other values keep the category order.
     */
    var esimSortBy: String
        get() = esimSortByState.value
        set(value) { esimSortByState.value = value }

    private val esimSearchQueryState = mutableStateOf("")
    var esimSearchQuery: String
        get() = esimSearchQueryState.value
        set(value) { esimSearchQueryState.value = value }

    /**
     * Recomputed on each read from the destination list, category, query and sort setting.
     */
    val filteredEsimDestinations: List<EsimDestination>
        get() {
            val query = esimSearchQuery.trim().lowercase()
            var list = when (esimCategory) {
                "Countries" -> esimDestinations.filter { it.tier == "country" }
                "Regional"  -> esimDestinations.filter { it.tier == "regional" }
                "Global"    -> esimDestinations.filter { it.tier == "global" }
                else -> esimDestinations.filter { it.tier == "global" || it.tier == "regional" } +
                        esimDestinations.filter { it.tier == "country" }
            }
            // A search replaces the category list outright. Results then come in destination-list
            // order, not the all-category order, unless the price sort applies.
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
                "price" -> list.sortedWith(EsimDestinationByFromPrice())
                else -> list
            }
            return list
        }

    // ── eSIM package picker state ─────────────────────────────
    private val selectedEsimDestinationState = mutableStateOf<EsimDestination?>(null)
    /**
     * Set by pickEsimDestination; refreshCatalog reloads packages for it.
     */
    var selectedEsimDestination: EsimDestination?
        get() = selectedEsimDestinationState.value
        set(value) { selectedEsimDestinationState.value = value }

    private val selectedPackageIndexState = mutableIntStateOf(0)
    /**
     * Its setter does not bound it. getCurrentPackagePrice and payEsim clamp it to the package
     * list when they read it.
     */
    var selectedPackageIndex: Int
        get() = selectedPackageIndexState.intValue
        set(value) { selectedPackageIndexState.intValue = value }

    /** Price of the selected package for the selected destination, or the first one. */
    fun getCurrentPackagePrice(): Double {
        // Returns 0.0 with no packages, or with no selected destination and no destinations at
        // all. The index is clamped, so index 5 with three packages uses index 2, and that package
        // computes its price from the destination's fromPrice.
        if (esimPackages.isEmpty()) return 0.0
        val dest = selectedEsimDestination ?: esimDestinations.firstOrNull() ?: return 0.0
        val selectedPkgIndex = selectedPackageIndex.coerceIn(0, esimPackages.size - 1)
        return esimPackages[selectedPkgIndex].calculatePrice(dest.fromPrice)
    }

    /**
     * Guarded like loadServices; a failure empties the destinations.
     */
    fun loadEsimDestinations() {
        if (isEsimDestinationsLoading) return
        isEsimDestinationsLoading = true
        viewModelScope.launch {
            val result = repository.getEsimDestinations()
            isEsimDestinationsLoading = false
            result.onSuccess { list ->
                esimDestinations.clear()
                esimDestinations.addAll(list)
            }.onFailure {
                esimDestinations.clear()
            }
        }
    }

    /**
     * The package index is reset to 0 before navigating; loadPackagesForDestination may move it
     * once packages arrive.
     */
    fun pickEsimDestination(destination: EsimDestination) {
        selectedEsimDestination = destination
        selectedPackageIndex = 0
        go("esim-pkg")
        loadPackagesForDestination(destination)
    }

    private fun loadPackagesForDestination(destination: EsimDestination) {
        if (isEsimPackagesLoading) return
        // The request key is the destination's location, or its code when the location is empty.
        val slug = destination.location.ifEmpty { destination.code }
        isEsimPackagesLoading = true
        viewModelScope.launch {
            val result = repository.getEsimPackages(slug)
            isEsimPackagesLoading = false
            result.onSuccess { list ->
                val previous = esimPackages.getOrNull(selectedPackageIndex)
                esimPackages.clear()
                esimPackages.addAll(list)
                // The old selection was read before the list was replaced. An equal package (by
                // equals) keeps its new index; otherwise the second package is chosen when there
                // is more than one, else the first. For example, a first load of three packages
                // selects index 1.
                selectedPackageIndex = when {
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

    /**
     * Signed-out users are sent to auth with go, so back returns to the package screen.
     */
    fun payEsim() {
        if (!sessionManager.isLoggedIn()) {
            showToast("Please sign in to purchase an eSIM")
            go("auth")
            return
        }
        // With no packages it returns silently. The price comes from getCurrentPackagePrice, which
        // clamps the same index as pkg, so the checked price belongs to the package being bought.
        if (esimPackages.isEmpty()) return
        val pkg = esimPackages[selectedPackageIndex.coerceIn(0, esimPackages.size - 1)]
        val price = getCurrentPackagePrice()
        if (balance < price) {
            showToast("Insufficient balance to buy this package")
            return
        }
        isBuyingEsim = true
        viewModelScope.launch {
            // Only the package code is sent; the amount deducted below is the price computed
            // locally.
            val result = repository.buyEsim(pkg.code)
            isBuyingEsim = false
            result.onSuccess { dto ->
                latestPurchasedEsim = dto
                // Deduct the price locally, rounded and never below zero.
                balance = maxOf(0.0, repository.roundUsd(balance - price))
                // Clear the back stack before showing the success screen.
                stack.clear()
                // Set directly instead of through go, so no history is recorded and back from the
                // success screen goes home.
                currentScreen = "esim-done"
                // My eSIMs, the wallet and the account are reloaded, so server figures replace the
                // local deduction.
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
    /**
     * Order returned by the last successful purchase, kept for the success screen.
     */
    var latestPurchasedEsim: EsimOrderDto?
        get() = latestPurchasedEsimState.value
        set(value) { latestPurchasedEsimState.value = value }

    private val isBuyingEsimState = mutableStateOf(false)
    /**
     * True from just before the purchase request until its Result returns.
     */
    var isBuyingEsim: Boolean
        get() = isBuyingEsimState.value
        set(value) { isBuyingEsimState.value = value }

    // ── My eSIMs ──────────────────────────────────────────────
    val myEsims = mutableStateListOf<MyEsim>()
    private val isMyEsimsLoadingState = mutableStateOf(false)
    var isMyEsimsLoading: Boolean
        get() = isMyEsimsLoadingState.value
        set(value) { isMyEsimsLoadingState.value = value }

    /**
     * Signed-out users skip the request. On failure the list keeps its contents, and a toast shows
     * the error.
     */
    fun loadMyEsims() {
        if (!sessionManager.isLoggedIn()) return
        isMyEsimsLoading = true
        viewModelScope.launch {
            val result = repository.getMyEsims()
            isMyEsimsLoading = false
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
        // Out-of-range indices are ignored. The eSIM is read before launching, so the flow gets it
        // and its index as they were at the call.
        if (index < 0 || index >= myEsims.size) return
        val esim = myEsims[index]
        viewModelScope.launch { refundMyEsimFlow(esim, index) }
    }

    /**
     * The method matching selectedManualChannel, or the first live method when none matches; it is
     * null only when there are no live methods.
     */
    val currentManualMethod: AppPaymentMethod? get() = livePaymentMethods.find { it.id == selectedManualChannel } ?: livePaymentMethods.firstOrNull()

    // User inputs for the fields of manual payment methods
    val manualFieldValues = mutableStateMapOf<String, String>()

    /**
     * Keys are matched by substring: "payer_phone" updates the sender number, and "bank_reference"
     * updates the transaction id. A key matching both lists, such as "phone_hash", updates both.
     */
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
        // A stored value wins, even an empty one. Only a key never set falls back to the sender
        // number or transaction id, when those are non-blank; otherwise the result is "".
        return manualFieldValues[key] ?: when {
            (key == "sender_number" || key.contains("sender") || key.contains("phone")) && manualSenderNumber.isNotBlank() -> manualSenderNumber
            (key == "transaction_id" || key.contains("trx") || key.contains("hash") || key.contains("reference")) && manualTrxId.isNotBlank() -> manualTrxId
            else -> ""
        }
    }

    /**
     * Site settings load first, even for guests, since the deposit options come from them. The
     * transactions request runs only when signed in, and a failure changes nothing and shows no
     * message.
     */
    fun loadWallet() {
        loadSiteSettings()
        if (!sessionManager.isLoggedIn()) return
        isWalletLoading = true
        viewModelScope.launch {
            val result = repository.getAccountTransactions()
            isWalletLoading = false
            // Stats may be absent; the counters and balance then stay as they were, while the
            // transactions are still replaced.
            result.onSuccess { (stats, txs) ->
                stats?.let {
                    balance = it.balanceUsd
                    numbersUsedCount = it.numbersUsed
                    esimsBoughtCount = it.esimsBought
                }
                transactions.clear()
                transactions.addAll(txs)
            }
        }
    }

    /**
     * Whole numbers are written without decimals: 500.0 becomes "500", while 2.5 stays "2.5".
     */
    fun setPresetAmount(preset: Double) {
        selectedDepositPreset = preset
        depositCustomAmount = if (preset % 1.0 == 0.0) preset.toInt().toString() else preset.toString()
    }

    /**
     * Marks a preset only when the typed amount equals one in either preset list, whatever the
     * method. "1000" selects 1000.0 and "10" selects 10.0, while "abc" or "7" clears the preset.
     */
    fun onCustomAmountChanged(value: String) {
        depositCustomAmount = value
        val asDouble = value.toDoubleOrNull()
        selectedDepositPreset = if (asDouble != null && (bdtPresets.contains(asDouble) || cryptoPresets.contains(asDouble))) asDouble else null
    }

    // Deposit limits, presets and history
    val minDepositUsd: Double get() = ((minDepositBdt / sessionManager.getUsdRate()) * 100.0).toInt() / 100.0

    /**
     * Checks run in order: sign-in, an amount of at least minDepositBdt in taka, then the accepted
     * terms. The first check that fails shows its toast and stops.
     */
    fun initiateBdtDeposit() {
        if (!sessionManager.isLoggedIn()) {
            showToast(
                if (isBangla) "টপ আপ করতে সাইন ইন করুন" else "Please sign in to add funds"
            )
            go("auth")
            return
        }
        val amt = depositCustomAmount.toDoubleOrNull()
        if (amt == null || amt < minDepositBdt) {
            showToast(
                if (isBangla)
                    "সর্বনিম্ন ডিপোজিট ৳${minDepositBdt.toInt()}"
                else "The minimum deposit is ৳${minDepositBdt.toInt()}"
            )
            return
        }
        if (!depositAcceptedPolicy) {
            showToast(
                if (isBangla) "শর্তাবলী গ্রহণ করুন" else "Please accept the terms to continue"
            )
            return
        }
        isDepositSubmitting = true
        viewModelScope.launch {
            repository.createBdtDeposit(amt)
                .onSuccess { response ->
                    isDepositSubmitting = false
                    val url = response.url
                    val depId = response.depositId
                    // A URL opens the in-app browser. Without a deposit id, activeDepositId
                    // becomes null, so neither polling nor the return callback can check this
                    // deposit.
                    if (!url.isNullOrBlank()) {
                        inAppBrowserTitle =
                            if (isBangla) "পেস্টেশন চেকআউট" else "PayStation Checkout"
                        inAppBrowserUrl = url
                        activeDepositId = depId
                        if (!depId.isNullOrBlank()) startBdtDepositPolling(depId)
                    } else {
                        showToast(response.error ?: "Could not open payment gateway")
                    }
                }
                .onFailure { err ->
                    isDepositSubmitting = false
                    showToast(err.message ?: "Could not initiate payment")
                }
        }
    }

    /**
     * Same sign-in, amount and terms sequence as the BDT flow, but the amount is in USD and crypto
     * polling is used.
     */
    fun initiateCryptoDeposit() {
        if (!sessionManager.isLoggedIn()) {
            showToast(
                if (isBangla) "টপ আপ করতে সাইন ইন করুন" else "Please sign in to add funds"
            )
            go("auth")
            return
        }

        // Get the amount from the deposit section
        val amt = depositCustomAmount.toDoubleOrNull()
        // The crypto minimum is in USD: minDepositBdt divided by the rate and truncated to cents.
        // For example, 100 at a rate of 110 gives 0.909…, so 0.9.
        if (amt == null || amt < minDepositUsd) {
            showToast(
                if (isBangla) {
                    "সর্বনিম্ন ডিপোজিট $${minDepositUsd}"
                } else {
                    "The minimum deposit is $${minDepositUsd}"
                }
            )
            return
        }
        if (!depositAcceptedPolicy) {
            showToast(
                if (isBangla) {
                    "শর্তাবলী গ্রহণ করুন"
                } else {
                    "Please accept the terms to continue"
                }
            )
            return
        }

        isDepositSubmitting = true
        viewModelScope.launch {
            repository.createCryptoDeposit(amt)
                .onSuccess { response ->
                    isDepositSubmitting = false
                    val url = response.url
                    val depId = response.depositId

                    if (!url.isNullOrBlank()) {
                        inAppBrowserTitle =
                            if (isBangla) "ক্রিপ্টো পেমেন্ট (Cryptomus)" else "Cryptomus Crypto Checkout"
                        inAppBrowserUrl = url
                        activeDepositId = depId

                        // Start polling the deposit status
                        if (!depId.isNullOrBlank()) {
                            startCryptoDepositPolling(depId)
                        }
                    } else {
                        showToast(response.error ?: "Could not open crypto gateway")
                    }
                }
                .onFailure { err ->
                    isDepositSubmitting = false
                    showToast(err.message ?: "Could not initiate crypto payment")
                }
        }
    }

    /**
     * Requires a live manual method. The minimum is the higher of the site minimum and the
     * method's own, so 100 and 500 give 500.
     */
    fun submitManualDeposit() {
        if (!sessionManager.isLoggedIn()) {
            showToast(
                if (isBangla) "টপ আপ করতে সাইন ইন করুন" else "Please sign in to add funds"
            )
            go("auth")
            return
        }
        val m = currentManualMethod
        if (m == null) {
            showToast("Payment methods are unavailable. Please try again shortly.")
            return
        }
        val minAmt = maxOf(minDepositBdt, m.minAmount)
        val amt = depositCustomAmount.toDoubleOrNull()
        if (amt == null || amt < minAmt) {
            showToast(
                if (isBangla)
                    "সর্বনিম্ন ডিপোজিট ৳${minAmt.toInt()}"
                else "The minimum deposit is ৳${minAmt.toInt()}"
            )
            return
        }

        // Build the payload: dynamic fields from the method, or the legacy pair.
        val payload = mutableMapOf<String, String>()
        // For methods that define fields, each value is read through getManualFieldValue and
        // trimmed. A blank required field stops with its label, and blank optional fields are left
        // out of the payload.
        if (m.fields.isNotEmpty()) {
            for (f in m.fields) {
                val v = getManualFieldValue(f.key).trim()
                if (f.required && v.isBlank()) {
                    showToast(
                        if (isBangla) "${f.label} পূরণ করুন" else "Please enter ${f.label}"
                    )
                    return
                }
                if (v.isNotBlank()) payload[f.key] = v
            }
        } else {
            // Legacy: sender number and transaction ID.
            if (manualSenderNumber.isBlank()) {
                showToast(
                    if (isBangla) "আপনার প্রেরক নম্বর লিখুন" else "Please enter your sender number"
                )
                return
            }
            if (manualTrxId.isBlank()) {
                showToast(
                    if (isBangla) "ট্রানজ্যাকশন আইডি (TrxID) লিখুন" else "Please enter the Transaction ID (TrxID)"
                )
                return
            }
            payload["sender_number"] = manualSenderNumber.trim()
            payload["transaction_id"] = manualTrxId.trim()
        }

        // The terms check comes after the field checks, so missing fields are reported first.
        if (!depositAcceptedPolicy) {
            showToast(
                if (isBangla) "শর্তাবলী গ্রহণ করুন" else "Please accept the terms to continue"
            )
            return
        }

        // The busy flag is raised here; submitManualDepositFlow receives the method, the amount
        // and the finished payload.
        isDepositSubmitting = true
        viewModelScope.launch {
            submitManualDepositFlow(m, amt, payload)
        }
    }

    /**
     * Polls the deposit's status every 3.5 seconds for up to 60 attempts.
     * On status="credited" / "approved" → clears browser, reloads balance, shows confirmation.
     * On status="rejected" / "failed" → clears browser, shows cancellation toast.
     */
    fun startBdtDepositPolling(depositId: String) {
        // Cancelling the previous deposit job means only one deposit, BDT or crypto, is polled at
        // a time. A failed request or an unrecognised status just uses up an attempt. After the
        // last attempt, polling ends quietly and the browser stays open.
        depositPollingJob?.cancel()
        isDepositPolling = true
        depositPollingJob = viewModelScope.launch {
            var attempts = 0
            // Each pass waits 3.5 s before checking, so the first check comes 3.5 s after start.
            // At most 60 checks run, about 210 s in all. The loop also ends early once
            // isDepositPolling turns false.
            while (attempts < 60 && isDepositPolling) {
                delay(3500L)
                attempts++
                val statusResult = repository.verifyDeposit(depositId)
                if (statusResult.isSuccess) {
                    val status = statusResult.getOrNull().orEmpty()
                    if (status.equals("credited", ignoreCase = true) || status.equals("approved", ignoreCase = true)) {
                        // ── Success: close the browser, reload balance, show confirmation ──
                        isDepositPolling = false
                        inAppBrowserUrl = null
                        depositSuccessMessage =
                            if (isBangla) {
                                "পেমেন্ট সফল হয়েছে! ব্যালেন্স যোগ করা হয়েছে।"
                            } else {
                                "Payment Successful! Your balance has been credited."
                            }
                        loadWallet()
                        loadDepositHistory()
                        return@launch
                    } else if (status.equals("rejected", ignoreCase = true) || status.equals("failed", ignoreCase = true)) {
                        // ── Rejected: close the browser, show cancellation ──
                        isDepositPolling = false
                        inAppBrowserUrl = null
                        showToast(
                            if (isBangla) "পেমেন্ট বাতিল হয়েছে।" else "Payment was cancelled or rejected."
                        )
                        loadDepositHistory()
                        return@launch
                    }
                }
            }
            isDepositPolling = false
        }
    }

    /**
     * Crypto payment reconciliation: polls deposits every 4s (up to 60 times).
     */
    fun startCryptoDepositPolling(depositId: String) {
        // Like the BDT poller, but it runs every 4 s for up to 60 passes, about 240 s. It reads
        // the whole deposit list, refreshes depositHistory on each pass, and finds this deposit by
        // id. A deposit missing from the list counts as neither approved nor rejected, so polling
        // continues.
        depositPollingJob?.cancel()
        isDepositPolling = true
        depositPollingJob = viewModelScope.launch {
            var pollCount = 0
            while (pollCount < 60 && isDepositPolling) {
                delay(4000)
                pollCount++
                val result = repository.getDeposits()
                if (result.isSuccess) {
                    val deposits = result.getOrThrow()
                    depositHistory.clear()
                    depositHistory.addAll(deposits)

                    val matchingDeposit = deposits.find { it.id == depositId }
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
            isDepositPolling = false
        }
    }

    /**
     * Checks the active deposit after the payment return callback.
     */
    fun onInAppBrowserPaymentCallback() {
        // Without an active deposit id it does nothing. After a 1 s wait it checks once: "auto"
        // deposits by id, other methods through the deposit list. Only success is acted on; any
        // other outcome leaves a running poller to keep checking.
        val depId = activeDepositId ?: return
        viewModelScope.launch {
            // Wait a moment before verifying
            delay(1000)

            if (selectedDepositMethod == "auto") {
                val result = repository.verifyDeposit(depId)
                if (result.isSuccess) {
                    val status = result.getOrThrow()
                    if (status.equals("credited", ignoreCase = true) || status.equals("approved", ignoreCase = true)) {
                        // Clearing isDepositPolling also makes a running poll loop exit at its
                        // next condition check.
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

    /**
     * Closing the browser does not stop deposit polling. The wallet and deposit history are
     * reloaded so that a payment completed in the browser shows up.
     */
    fun closeInAppBrowser() {
        inAppBrowserUrl = null
        loadWallet()
        loadDepositHistory()
    }

    /**
     * Signed-out users skip the request; a failed request keeps the old list.
     */
    fun loadDepositHistory() {
        if (!sessionManager.isLoggedIn()) return
        isDepositHistoryLoading = true
        viewModelScope.launch {
            val result = repository.getDeposits()
            isDepositHistoryLoading = false
            if (result.isSuccess) {
                val deposits = result.getOrThrow()
                depositHistory.clear()
                depositHistory.addAll(deposits)
            }
        }
    }

    /**
     * Any method other than "crypto", including "manual", goes through the BDT flow. The amount
     * then passes the same checks as a typed one.
     */
    fun addTopup(amount: Int) {
        // Automatically pre-select amount and trigger deposit initiate
        setPresetAmount(amount.toDouble())
        if (selectedDepositMethod == "crypto") {
            initiateCryptoDeposit()
        } else {
            initiateBdtDeposit()
        }
    }

    /**
     * Rebuilt on each read, so the default-country and currency rows follow their state; the other
     * rows are fixed text.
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

    /**
     * Does nothing for signed-out users; otherwise it reloads the wallet, the account and
     * catalogs, and the history.
     */
    fun loadProfile() {
        if (sessionManager.isLoggedIn()) {
            loadWallet()
            refreshUserData()
            loadHistory()
        }
    }

    /**
     * This block sits after every property, and Kotlin runs initializers in order, so all the
     * state above exists before these calls use it. The banner timer exits at once while banners
     * are empty, and loadSiteSettings restarts it after a successful load. A stored session opens
     * home with account and history loads, guest mode opens home with the catalogs only, and
     * anything else stays on auth.
     */
    init {
        startBannerTimer()
        loadSiteSettings()
        if (sessionManager.isLoggedIn()) {
            currentScreen = "home"
            refreshUserData()
            loadHistory()
        } else if (sessionManager.isGuestMode) {
            currentScreen = "home"
            loadServices()
            loadEsimDestinations()
        } else {
            currentScreen = "auth"
        }
    }
}
