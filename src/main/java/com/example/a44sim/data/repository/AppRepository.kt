/*
 * Turns the backend's REST replies into app-ready models and keeps the local session in step with
 * them. Every suspend method switches to the IO dispatcher, calls one or two ApiService endpoints,
 * and wraps the outcome in a Result; the failure text comes from extractErrorMessage or from the
 * thrown exception. The shared SessionManager is both written and read. Auth calls store the token
 * and user fields, and getMe and getSiteSettings store the USD rate. The catalog, order, eSIM and
 * history mappers then divide server prices by that stored rate, so displayed prices depend on a
 * rate having been saved earlier. The private date, slug and size helpers at the end build the
 * display strings those mappers need.
 */
package com.example.a44sim.data.repository

import android.content.Context
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.model.AccountStatsDto
import com.example.a44sim.data.model.ActiveSms
import com.example.a44sim.data.model.AppPaymentField
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.AuthResponse
import com.example.a44sim.data.model.BannerItem
import com.example.a44sim.data.model.BdtDepositRequest
import com.example.a44sim.data.model.BuyEsimRequest
import com.example.a44sim.data.model.BuyOrderRequest
import com.example.a44sim.data.model.BuySmsResult
import com.example.a44sim.data.model.ChangePasswordRequest
import com.example.a44sim.data.model.CryptoDepositRequest
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.DepositUrlResponse
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.EsimOrderDto
import com.example.a44sim.data.model.EsimPackageOption
import com.example.a44sim.data.model.ForgotPasswordRequest
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.data.model.LoginRequest
import com.example.a44sim.data.model.ManualDepositRequest
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.data.model.OfferCountryDto
import com.example.a44sim.data.model.OfferOperatorDto
import com.example.a44sim.data.model.PaymentMethodDto
import com.example.a44sim.data.model.RegisterRequest
import com.example.a44sim.data.model.ResetPasswordRequest
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsOperator
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.data.model.SupportChannel
import com.example.a44sim.data.model.UserDto
import com.example.a44sim.data.model.VerifyRequest
import com.example.a44sim.data.model.WalletTx
import com.example.a44sim.data.util.IconResolver
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

/**
 * Takes a Context only to obtain the API service and the session manager; it holds no other state,
 * so every cached value lives in SessionManager.
 */
class AppRepository(context: Context) {


    /**
     * Retrofit interface that every network method below calls; obtained once when the repository
     * is built.
     */
    private val api: ApiService = ApiClient.getApiService(context)

    /**
     * Public so callers can read the token, the user fields and the USD rate that the methods
     * below write.
     */
    val sessionManager = SessionManager.getInstance(context)



    /**
     * Builds a readable failure message. The error body is parsed as JSON: its "error" key wins,
     * then "message", then the generic "Request failed with code N". A body that is empty, absent
     * or not JSON also yields the generic text, e.g. a 502 with an HTML page gives "Request failed
     * with code 502". When it is called on a 2xx response whose body was missing, errorBody is
     * null, so the text carries the success code.
     */
    private fun extractErrorMessage(response: Response<*>): String {
        return try {
            // OkHttp's response body can be read only once, so this helper should run at most once
            // per response.
            val errorStr = response.errorBody()?.string()
            if (!errorStr.isNullOrEmpty()) {
                val obj = org.json.JSONObject(errorStr)
                // optString returns an empty string for a missing key, and ifBlank then treats
                // that like a blank value and moves to the next choice.
                obj.optString("error").ifBlank { obj.optString("message").ifBlank { "Request failed with code ${response.code()}" } }
            } else "Request failed with code ${response.code()}"
        } catch (e: Exception) {
            "Request failed with code ${response.code()}"
        }
    }

    // ── Auth ──────────────────────────────────────────────────

    suspend fun login(identifier: String, password: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Only the identifier is trimmed; the password is sent exactly as typed.
                val res = api.login(LoginRequest(identifier.trim(), password))
                if (res.isSuccessful && res.body() != null) {
                    // The session is saved only when the reply includes a user. A missing token
                    // keeps the token already stored, so a reply without one does not wipe an
                    // existing session. A 2xx reply with an empty body goes to the failure branch
                    // instead.
                    res.body()!!.also { auth ->
                        auth.user?.let { user ->
                            sessionManager.saveSession(
                                auth.token ?: sessionManager.token,
                                user.id, user.username, user.email, user.role
                            )
                        }
                    }.let { Result.success(it) }
                } else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Same flow as login: username and email are trimmed, and a returned user replaces the stored
     * session fields before the AuthResponse is handed back unchanged.
     */
    suspend fun register(username: String, email: String, password: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                val res = api.register(
                    RegisterRequest(username.trim(), email.trim(), password)
                )
                if (res.isSuccessful && res.body() != null) {
                    res.body()!!.also { auth ->
                        auth.user?.let { user ->
                            sessionManager.saveSession(
                                auth.token ?: sessionManager.token,
                                user.id, user.username, user.email, user.role
                            )
                        }
                    }.let { Result.success(it) }
                } else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Confirms the emailed code. Both the email and the code are trimmed, so surrounding
     * whitespace is not sent, and a returned user is saved into the session just as in login.
     */
    suspend fun verifyOtp(email: String, code: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                val res = api.verify(VerifyRequest(email.trim(), code.trim()))
                if (res.isSuccessful && res.body() != null) {
                    res.body()!!.also { auth ->
                        auth.user?.let { user ->
                            sessionManager.saveSession(
                                auth.token ?: sessionManager.token,
                                user.id, user.username, user.email, user.role
                            )
                        }
                    }.let { Result.success(it) }
                } else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // Password recovery, reset and change run on the IO dispatcher; the session is
    // stored again whenever the server hands back a token.

    suspend fun forgotPassword(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = api.forgotPassword(ForgotPasswordRequest(email.trim()))
            // Any 2xx counts as success and the body is ignored; the session is not touched.
            if (res.isSuccessful) Result.success(Unit)
            else Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Succeeds only when the body holds a user. A 2xx reply without one is treated as a failure,
     * and since there is no error body its message is the generic code text.
     */
    suspend fun resetPassword(email: String, code: String, password: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val res = api.resetPassword(ResetPasswordRequest(email.trim(), code.trim(), password))
            val body = res.body()
            if (res.isSuccessful && body?.user != null) {
                // Keep the current token when the server does not send a new one
                sessionManager.saveSession(
                    body.token ?: sessionManager.token,
                    body.user.id,
                    body.user.username,
                    body.user.email,
                    body.user.role
                )
                Result.success(body)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun changePassword(current: String, next: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = api.changePassword(ChangePasswordRequest(current, next))
            if (res.isSuccessful) {
                val body = res.body()
                // Both passwords go to the server untrimmed. Only a returned token is written; the
                // user id, name, email and role are read back from the session, so they stay as
                // they were. With no token in the body the session is left alone and the call
                // still succeeds.
                body?.token?.let {
                    sessionManager.saveSession(
                        it,
                        sessionManager.userId,
                        sessionManager.username,
                        sessionManager.email,
                        sessionManager.role
                    )
                }
                Result.success(Unit)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }



    /**
     * Refreshes the cached profile. A usdRate in the reply is stored for later price conversions,
     * and the user fields are rewritten while the current token is kept. The result may be null
     * when the server sends no user.
     */
    suspend fun getMe(): Result<UserDto?> = withContext(Dispatchers.IO) {
        try {
            val res = api.getMe()
            if (res.isSuccessful && res.body() != null) {
                val meResp = res.body()!!
                meResp.usdRate?.let { sessionManager.saveUsdRate(it) }
                meResp.user?.let { u ->
                    sessionManager.saveSession(sessionManager.token, u.id, u.username, u.email, u.role)
                }
                Result.success(meResp.user)
            } else Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Absolute http or https URLs pass through. Anything else is joined to ApiClient.baseUrl with
     * exactly one slash, e.g. a base ending in "/" plus "/img/a.png" gives the base followed by
     * "img/a.png".
     */
    fun resolveImageUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else ApiClient.baseUrl.removeSuffix("/") + "/" + path.removePrefix("/")

    /**
     * Null or empty input gives an empty list. Disabled methods are dropped, a null or blank
     * account label becomes "Send Money to", and each field is copied one to one into
     * AppPaymentField.
     */
    private fun mapPaymentMethods(rawList: List<PaymentMethodDto>?): List<AppPaymentMethod> {
        if (rawList.isNullOrEmpty()) return emptyList()
        return rawList
            .filter { it.enabled }
            .map { dto ->
                AppPaymentMethod(
                    id = dto.id,
                    name = dto.name,
                    logo = dto.logo,
                    caption = dto.caption,
                    account = dto.account,
                    accountLabel = dto.accountLabel?.takeIf { it.isNotBlank() } ?: "Send Money to",
                    instructions = dto.instructions,
                    minAmount = dto.minAmount,
                    fields = dto.fields.map { f ->
                        AppPaymentField(
                            key = f.key,
                            label = f.label,
                            type = f.type,
                            placeholder = f.placeholder,
                            help = f.help,
                            required = f.required,
                            reference = f.reference
                        )
                    }
                )
            }
    }

    /**
     * Loads site-wide configuration. On success the USD rate is saved to the session before
     * anything is mapped, so catalog calls made afterwards convert with it.
     */
    suspend fun getSiteSettings(): Result<SiteConfig> = withContext(Dispatchers.IO) {
        try {
            val res = api.getSettings()
            if (res.isSuccessful && res.body() != null) {
                val body = res.body()!!
                // A missing rate falls back to 130.0, and that value is also what gets saved; e.g.
                // a catalog price of 65.0 then converts to 0.5 USD.
                val usdRate = body.usdRate ?: 130.0
                sessionManager.saveUsdRate(usdRate)
                // Banners are kept only when enabled and with a non-blank image. Images go through
                // resolveImageUrl, and a missing link or alt text becomes an empty string.
                val banners = body.banners.filter { it.enabled && it.image.isNotBlank() }.map { b ->
                    BannerItem(b.id, resolveImageUrl(b.image), b.link ?: "", b.alt ?: "")
                }
                // Support channels need to be enabled and have a non-blank URL. A missing icon
                // name becomes "globe", and iconUrl is resolved only when present.
                val support = body.support.filter { it.enabled && it.url.isNotBlank() }.map { s ->
                    com.example.a44sim.data.model.SupportChannel(
                        s.id,
                        s.label,
                        s.url,
                        s.icon ?: "globe",
                        s.iconUrl?.let { resolveImageUrl(it) }
                    )
                }
                val paymentMethods = mapPaymentMethods(body.paymentMethods)
                // Missing values get defaults here: bannerHeight "standard", minDepositBdt 100.0,
                // both gateway flags false and empty deposit instructions.
                Result.success(
                    SiteConfig(
                        usdRate = usdRate,
                        settingsRevision = body.settingsRevision,
                        banners = banners,
                        bannerHeight = body.bannerHeight ?: "standard",
                        support = support,
                        paymentMethods = paymentMethods,
                        minDepositBdt = body.minDepositBdt ?: 100.0,
                        gatewayBdtEnabled = body.gatewayBdtEnabled ?: false,
                        gatewayCryptoEnabled = body.gatewayCryptoEnabled ?: false,
                        depositInstructions = body.depositInstructions ?: ""
                    )
                )
            } else if (res.code() == 404 && sessionManager.isLoggedIn()) {
                // Fallback when settings are not found: read deposit config from the deposits endpoint.
                val depositRes = api.getDeposits()
                val body = depositRes.body()
                // This fallback runs only for a 404 while logged in. It succeeds only if the
                // deposits reply carries payment methods, a minimum and both gateway flags; if any
                // one is missing, the whole call fails.
                if (depositRes.isSuccessful && body?.paymentMethods != null && body.minDepositBdt != null &&
                    body.gatewayBdtEnabled != null && body.gatewayCryptoEnabled != null
                ) {
                    // No rate is fetched on this path. The rate already in the session is reused,
                    // banners and support channels stay empty, and settingsRevision is left null.
                    val usdRate = sessionManager.getUsdRate()
                    val paymentMethods = mapPaymentMethods(body.paymentMethods)
                    Result.success(
                        SiteConfig(
                            usdRate = usdRate,
                            banners = emptyList(),
                            bannerHeight = "standard",
                            support = emptyList(),
                            paymentMethods = paymentMethods,
                            minDepositBdt = body.minDepositBdt,
                            gatewayBdtEnabled = body.gatewayBdtEnabled,
                            gatewayCryptoEnabled = body.gatewayCryptoEnabled,
                            depositInstructions = body.depositInstructions ?: ""
                        )
                    )
                } else {
                    Result.failure(Exception(extractErrorMessage(res)))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    // ═══════════════════════════════════════════════════════════
    //  AUTH
    // ═══════════════════════════════════════════════════════════

    suspend fun logout(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // The server's reply is not inspected. The local session is cleared both here and in
            // the catch below, so the caller always gets success(true) and the app ends up logged
            // out locally even with no network.
            api.logout()
            // Always clear session even if server fails
            sessionManager.clearSession()
            Result.success(true)
        } catch (e: Exception) {
            // Clear session anyway
            sessionManager.clearSession()
            Result.success(true)
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  SERVICIOS  — precio dividido entre usdRate
    // ═══════════════════════════════════════════════════════════

    fun roundUsd(priceUsd: Double): Double {
        // Zero or negative input returns 0.01. Otherwise the value is rounded half up to cents,
        // e.g. 0.456 becomes 45.6, rounds to 46 and returns 0.46. Callers still wrap the result in
        // maxOf(0.01, …) because a tiny positive price such as 0.004 rounds to 0.0.
        return if (priceUsd <= 0) 0.01 else Math.round(priceUsd * 100) / 100.0
    }

    suspend fun getServices(): Result<List<SmsService>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getServices()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // The rate is read once per call. With a rate of 0 or below, the raw server price
                // is shown as USD unchanged.
                val usdRate = sessionManager.getUsdRate()

                val items = body.services.map { dto ->
                    // Convert price → USD display value (divide by usdRate)
                    val priceUsd = if (usdRate > 0) dto.price / usdRate else dto.price
                    // Example: a price of 26.0 at rate 130.0 gives 0.2. The key is the first two
                    // characters of the slug upper-cased, e.g. "telegram" becomes "TE", and a
                    // missing icon is looked up from the slug.
                    SmsService(
                        name = dto.label,
                        key = dto.product.take(2).uppercase(),
                        price = maxOf(0.01, roundUsd(priceUsd)),
                        available = dto.qty,
                        productSlug = dto.product,
                        iconUrl = dto.icon ?: IconResolver.getServiceIcon(dto.product)
                    )
                }
                Result.success(items)
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  OFERTAS
    // ═══════════════════════════════════════════════════════════

    suspend fun getOffers(productSlug: String): Result<List<SmsCountry>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getOffers(productSlug)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val usdRate = sessionManager.getUsdRate()

                val countries = body.countries.map { dto: OfferCountryDto ->
                    // Convert price → USD
                    val priceUsd = if (usdRate > 0) dto.price / usdRate else dto.price
                    // Uses the server ISO when present, else the first two characters of the
                    // country slug, upper-cased either way. The dial code is then looked up from
                    // that value.
                    val iso = (dto.iso ?: dto.country.take(2)).uppercase()
                    // The country-level entry always gets multiplier 1.0 and operator "any".
                    // Per-operator prices, stock and delivery rates go into operators, converted
                    // with the same rate and the same 0.01 floor.
                    SmsCountry(
                        name    = dto.label,
                        code    = iso,
                        dialCode = getDialCodeForIso(iso),
                        multiplier = 1.0,
                        available = dto.qty,
                        countrySlug = dto.country,
                        operator = "any",
                        actualPrice = maxOf(0.01, roundUsd(priceUsd)),
                        flagUrl = dto.flag ?: IconResolver.getFlagIcon(dto.iso ?: iso),
                        rate    = dto.rate,
                        operators = dto.operators.map { op: OfferOperatorDto ->
                            val opPrice = if (usdRate > 0) op.price / usdRate else op.price
                            SmsOperator(op.operator, op.label, maxOf(0.01, roundUsd(opPrice)), op.qty, op.rate)
                        }
                    )
                }.sortedBy { it.actualPrice }
                // Countries are sorted by converted price, cheapest first, before being returned.
                Result.success(countries)
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * Only the country slug, product slug and operator are sent in BuyOrderRequest. The name, code
     * and icon arguments just label the returned ActiveSms, and null icons fall back to
     * IconResolver lookups.
     */
    suspend fun buySmsNumber(
        countrySlug: String,
        countryName: String,
        countryCode: String,
        productSlug: String,
        serviceName: String,
        serviceKey: String,
        operator: String,
        serviceIconUrl: String?,
        countryFlagUrl: String?
    ): Result<BuySmsResult> = withContext(Dispatchers.IO) {
        try {
            val request = BuyOrderRequest(countrySlug, productSlug, operator)
            val res = api.buyOrder(request)
            // Success needs an order in the body. The balance from the same reply is returned
            // alongside the order in BuySmsResult without conversion.
            if (res.isSuccessful && res.body()?.order != null) {
                val dto = res.body()!!.order!!
                val newBalance = res.body()!!.balance
                
                // Convert the order price to USD with the session rate, when one is set.
                val rate = sessionManager.getUsdRate().toDouble()
                val rawPriceUsd = if (rate > 0) dto.price / rate else dto.price
                
                val expiryMillis = parseIsoDate(dto.expiresAt)
                // Remaining seconds come from the server expiry, e.g. an expiry 15 minutes ahead
                // gives 900. A zero or negative result is replaced by 1200. An unparseable date
                // already maps to now plus 20 minutes, which also gives about 1200.
                val calculatedRemaining = ((expiryMillis - System.currentTimeMillis()) / 1000).toInt()

                val active = ActiveSms(
                    number = dto.phone,
                    serviceName = serviceName,
                    serviceKey = serviceKey,
                    countryName = countryName,
                    countryCode = countryCode,
                    price = maxOf(0.01, roundUsd(rawPriceUsd)),
                    expiresSeconds = if (calculatedRemaining > 0) calculatedRemaining else 20 * 60,
                    otp = dto.smsCode,
                    smsBody = dto.smsText,
                    receivedAt = formatTimeOnly(dto.createdAt),
                    orderId = dto.id,
                    expiresAtMillis = expiryMillis,
                    serviceIconUrl = serviceIconUrl ?: IconResolver.getServiceIcon(productSlug),
                    countryFlagUrl = countryFlagUrl ?: IconResolver.getFlagIcon(countryCode)
                )
                Result.success(BuySmsResult(active, newBalance))
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }
    /**
     * Refreshes an order that was already bought. The stored expiry wins whenever it is positive,
     * so repeated polls count down against the same deadline; the server expiry is parsed only
     * when none was stored.
     */
    suspend fun pollOrder(
        orderId: String,
        currentActive: ActiveSms
    ): Result<ActiveSms> = withContext(Dispatchers.IO) {
        try {
            val res = api.getOrder(orderId)
            if (res.isSuccessful && res.body()?.order != null) {
                val dto = res.body()!!.order!!
                val expiryMillis = if (currentActive.expiresAtMillis > 0) {
                    currentActive.expiresAtMillis
                } else {
                    parseIsoDate(dto.expiresAt)
                }
                val calculatedRemaining = ((expiryMillis - System.currentTimeMillis()) / 1000).toInt()
                
                // Only the countdown, OTP and SMS text change; price, labels, icons and ids carry
                // over from currentActive. Unlike buySmsNumber, an elapsed deadline gives 0 rather
                // than 1200.
                val updated = currentActive.copy(
                    expiresSeconds = if (calculatedRemaining > 0) calculatedRemaining else 0,
                    otp = dto.smsCode,
                    smsBody = dto.smsText
                )
                Result.success(updated)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun cancelOrder(orderId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val res = api.cancelOrder(orderId)
            // Any 2xx counts as cancelled and the body is ignored.
            if (res.isSuccessful) Result.success(true)
            else Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) { Result.failure(e) }
    }

    // Завершает заказ на бэке; при неуспешном ответе — ошибка с текстом от сервера.
    suspend fun finishOrder(orderId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val res = api.finishOrder(orderId)
            if (res.isSuccessful) {
                Result.success(true)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Загружает заказы и маппит OrderListResponse → List<HistoryRecord>.
    suspend fun getHistory(): Result<List<HistoryRecord>> = withContext(Dispatchers.IO) {
        try {
            val res = api.getOrders()
            val body = res.body()
            if (res.isSuccessful && body != null) {
                val rate = sessionManager.getUsdRate()
                // Each order becomes an "sms" record. prettifySlug turns the product and country
                // slugs into title-cased names, e.g. "united-kingdom" becomes "United Kingdom".
                // The codes are just the first two characters of each slug upper-cased, status is
                // lower-cased and the time label comes from formatRelativeDate.
                val records = body.orders.map { o ->
                    val priceUsd = if (rate > 0.0) o.price / rate else o.price
                    HistoryRecord(
                        serviceName = prettifySlug(o.product),
                        serviceKey = o.product.take(2).uppercase(),
                        number = o.phone,
                        whenTime = formatRelativeDate(o.createdAt),
                        status = o.status.lowercase(),
                        // для возвращённых заказов сумма 0, иначе не меньше 0.01
                        amount = if (o.refunded) 0.0 else maxOf(0.01, roundUsd(priceUsd)),
                        id = o.id,
                        iconUrl = IconResolver.getServiceIcon(o.product),
                        flagUrl = IconResolver.getFlagIcon(o.country),
                        type = "sms",
                        countryName = prettifySlug(o.country),
                        countryCode = o.country.take(2).uppercase()
                    )
                }
                Result.success(records)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Статистика цен ────────────────────────────────────
    // product — slug сервиса. Пустой countrySlug не передаётся в запрос.
    // price бэка делим на usdRate в тот же usd, что каталог/баланс.
    suspend fun getStats(productSlug: String, period: String = "rate", countrySlug: String = "", inStockOnly: Boolean = true): Result<List<StatsRow>> = withContext(Dispatchers.IO) {
        try {
            val country = countrySlug.ifEmpty { null }
            // The stock filter reaches the server as the string "1" or "0".
            val res = api.getStats(productSlug, period, country, if (inStockOnly) "1" else "0")
            val body = res.body()
            if (res.isSuccessful && body != null) {
                val rate = sessionManager.getUsdRate()
                // Rows keep the server's order. Each price is rounded to cents and floored at
                // 0.01, and the flag is looked up from the ISO or, failing that, the whole country
                // slug.
                val rows = body.rows.map { r ->
                    // без usdRate берём priceUsd сервера, иначе конвертим price/rate.
                    val priceUsd = if (rate > 0.0) r.price / rate else r.priceUsd
                    StatsRow(
                        countrySlug = r.country,
                        countryName = r.countryLabel,
                        // fallback на country.take(2), если iso нет.
                        countryCode = r.iso?.uppercase() ?: r.country.take(2).uppercase(),
                        flagUrl = IconResolver.getFlagIcon((r.iso ?: r.country)),
                        operator = r.operator,
                        operatorName = r.operatorLabel,
                        deliveryRate = r.rate,
                        available = r.qty,
                        price = maxOf(0.01, roundUsd(priceUsd)),
                    )
                }
                Result.success(rows)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // -----------------------
    // eSIM
    // -----------------------

    suspend fun getEsimDestinations(): Result<List<EsimDestination>> = withContext(Dispatchers.IO) {
        try {
            val res = api.getEsimDestinations()
            if (res.isSuccessful && res.body() != null) {
                val usdRate = sessionManager.getUsdRate()
                val dtos = res.body()!!.destinations
                // Destinations use a minimum shown price of 1.0 USD rather than 0.01, e.g. a
                // fromPrice of 65.0 at rate 130.0 converts to 0.5 and is shown as 1.0.
                val mapped = dtos.map { dto ->
                    val convertedUsd = if (usdRate > 0.0) dto.fromPrice / usdRate else dto.fromPrice
                    
                    // Resolve logo, falling back to the flag icon for the ISO code
                    val finalLogo = dto.logo ?: IconResolver.getFlagIcon(dto.iso)
                    
                    // Resolve tier
                    val finalTier = dto.tier ?: when {
                        // A tier sent by the server wins. Otherwise a name containing "Global" in
                        // any case gives "global" even for one country, more than one country
                        // gives "regional", and a null or single count gives "country". E.g. a
                        // tierless entry with 8 countries and no "Global" in its name becomes
                        // "regional".
                        dto.name.contains("Global", ignoreCase = true) -> "global"
                        (dto.countries ?: 1) > 1 -> "regional"
                        else -> "country"
                    }

                    // The code is the server ISO as given, or the first two characters of location
                    // upper-cased. networks holds only a count of plans, not network names.
                    EsimDestination(
                        name = dto.name,
                        code = dto.iso ?: dto.location.take(2).uppercase(),
                        fromPrice = maxOf(1.0, roundUsd(convertedUsd)),
                        networks = "${dto.count} plans available",
                        location = dto.location,
                        logo = finalLogo,
                        tier = finalTier,
                        countries = dto.countries ?: 1
                    )
                }
                Result.success(mapped)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getEsimPackages(location: String): Result<List<EsimPackageOption>> = withContext(Dispatchers.IO) {
        try {
            val res = api.getEsimPackages(location)
            if (res.isSuccessful && res.body() != null) {
                val usdRate = sessionManager.getUsdRate()
                val dtos = res.body()!!.packages
                // Packages get a minimum price of 0.1 USD, a whole-GB size from parseGb and a
                // fixed rateDiscount of 1.0.
                val mapped = dtos.map { dto ->
                    val convertedUsd = if (usdRate > 0.0) dto.price / usdRate else dto.price
                    EsimPackageOption(
                        dataGb = parseGb(dto.data),
                        days = dto.days,
                        rateDiscount = 1.0,
                        code = dto.code,
                        realPrice = maxOf(0.1, roundUsd(convertedUsd)),
                        realSpeed = dto.speed
                    )
                }
                Result.success(mapped)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the order DTO as received: no rate is applied and no session field changes.
     */
    suspend fun buyEsim(packageCode: String): Result<EsimOrderDto> = withContext(Dispatchers.IO) {
        try {
            val res = api.buyEsim(BuyEsimRequest(packageCode))
            if (res.isSuccessful && res.body()?.order != null) {
                Result.success(res.body()!!.order!!)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // Coroutine functions that load eSIM orders, refund an eSIM and load account
    // transactions, running their network calls on the IO dispatcher.


    // ── MY ESIMS ──────────────────────────────────────────────────────────────
    suspend fun getMyEsims(): Result<List<MyEsim>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getEsimOrders()
            if (response.isSuccessful && response.body() != null) {
                // Each order's flag comes from the first two characters of location, which are not
                // upper-cased for the lookup, unlike the displayed code.
                val list = response.body()!!.orders.map { dto ->
                    val icon = IconResolver.getFlagIcon(dto.location.take(2))

                    val usdRate = sessionManager.getUsdRate()
                    // The rate is read again for every order; e.g. a price of 260.0 at rate 130.0
                    // gives 2.0 USD, while priceBdt keeps 260.0.
                    val priceUsd = if (usdRate > 0)
                        dto.price / usdRate else dto.price

                    // FAILED, REFUNDED and CANCELLED all count as refunded. That hides the QR
                    // code, activation code and manage link, zeroes progress, removes refund
                    // eligibility and shows the status "Refunded". READY shows as "Active" and is
                    // the only usable state; any other status, such as "PROCESSING", passes
                    // through as sent. leftData and totalData are both the package size, so no
                    // usage figure is read.
                    val isRefunded = dto.status == "FAILED" || dto.status == "REFUNDED" || dto.status == "CANCELLED"

                    // The USD refund amount is floored at 0.01, so it never shows as zero.
                    // priceBdt keeps the unconverted order price.
                    MyEsim(
                        code = dto.location.take(2).uppercase(),
                        name = dto.packageName,
                        plan = "${dto.data} · ${dto.days} days",
                        status = if (isRefunded) "Refunded" else (if (dto.status == "READY") "Active" else dto.status),
                        isAvailableToUse = dto.status == "READY" && !isRefunded,
                        leftData = dto.data,
                        totalData = dto.data,
                        expires = "valid for ${dto.days} days",
                        progressPct = if (isRefunded) 0f else 1f,
                        isRefunded = isRefunded,
                        refundNote = if (dto.refundable && !isRefunded) "Unused profile — eligible for instant refund" else null,
                        id = dto.id,
                        qrCodeUrl = if (isRefunded) null else dto.qrCodeUrl,
                        activationCode = if (isRefunded) null else dto.activationCode,
                        iccid = dto.iccid,
                        manageUrl = if (isRefunded) null else dto.manageUrl,
                        refundable = dto.refundable && !isRefunded,
                        priceUsd = maxOf(0.01, roundUsd(priceUsd)),
                        priceBdt = dto.price,
                        days = dto.days,
                        createdAt = dto.createdAt,
                        flagUrl = icon
                    )
                }
                Result.success(list)
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun refundEsim(id: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val response = api.refundEsim(id)
            // Any 2xx counts as refunded and the body is ignored.
            if (response.isSuccessful) Result.success(true)
            else Result.failure(Exception(extractErrorMessage(response)))
        } catch (e: Exception) { Result.failure(e) }
    }

    // ── WALLET ────────────────────────────────────────────────────────────────
    suspend fun getAccountTransactions(): Result<Pair<AccountStatsDto?, List<WalletTx>>> = withContext(Dispatchers.IO) {
        try {
            // Returns the server's account stats untouched, paired with a display list of
            // transactions.
            val response = api.getAccountTransactions()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // A transaction is positive only when amount is above zero, so a zero amount gets
                // the minus form. The figure shown is amountUsd when sent, else the absolute raw
                // amount, in two decimals with US formatting; e.g. amount -130.0 without amountUsd
                // gives "−$130.00". That minus is the Unicode minus sign, not an ASCII hyphen.
                val txs = body.transactions.map { t ->
                    val isPositive = t.amount > 0
                    // The sign goes before the dollar sign
                    val amtStr = if (isPositive) {
                        "+$" + String.format(Locale.US, "%.2f", t.amountUsd ?: abs(t.amount))
                    } else {
                        "−$" + String.format(Locale.US, "%.2f", t.amountUsd ?: abs(t.amount))
                    }

                    val dateStr = formatRelativeDate(t.createdAt)

                    // The title is the transaction note, falling back to its type.
                    WalletTx(t.note ?: t.type, dateStr, amtStr, isPositive, t.id)
                }
                Result.success(Pair(body.stats, txs))
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    // Deposit calls: each runs on the IO dispatcher and wraps the API response in a Result.

    // Succeeds only when the response carries a non-empty payment URL
    suspend fun createBdtDeposit(amountBdt: Double): Result<DepositUrlResponse> =
        withContext(Dispatchers.IO) {
            try {
                val res = api.createBdtDeposit(BdtDepositRequest(amountBdt))
                // The amount is sent in BDT as given. A 2xx reply without a URL fails with the
                // generic code text, since there is no error body.
                if (res.isSuccessful && !res.body()?.url.isNullOrEmpty())
                    Result.success(res.body()!!)
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }

    // Succeeds only when the response carries a non-empty payment URL
    suspend fun createCryptoDeposit(amountUsd: Double): Result<DepositUrlResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The amount is sent in USD as given; the success rule is the same as for the BDT
                // gateway.
                val res = api.createCryptoDeposit(CryptoDepositRequest(amountUsd))
                if (res.isSuccessful && !res.body()?.url.isNullOrEmpty())
                    Result.success(res.body()!!)
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }

    // A missing status is reported as "pending"
    suspend fun verifyDeposit(depositId: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                // A successful reply with no body counts as a failure rather than as pending.
                val res = api.verifyDeposit(depositId)
                if (res.isSuccessful && res.body() != null)
                    Result.success(res.body()?.status ?: "pending")
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }

    suspend fun getDeposits(): Result<List<DepositDto>> =
        withContext(Dispatchers.IO) {
            try {
                // Returns only the deposits list. The payment-method fields on the same endpoint
                // are read by the getSiteSettings fallback instead.
                val res = api.getDeposits()
                if (res.isSuccessful && res.body() != null) Result.success(res.body()!!.deposits)
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }

    suspend fun createManualDeposit(amount: Double, method: String, details: Map<String, String>): Result<DepositDto> = withContext(Dispatchers.IO) {
        try {
            val res = api.createManualDeposit(ManualDepositRequest(amount, method, details))
            if (res.isSuccessful) {
                // return@withContext leaves the block early with the created deposit. A 2xx reply
                // without a deposit falls through to the failure line below.
                res.body()?.deposit?.let { return@withContext Result.success(it) }
            }
            Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Dates that cannot be parsed fall back to 20 minutes from now.
    private fun parseIsoDate(iso: String): Long {
        // Only the first 19 characters are parsed, as UTC, so fractional seconds and any zone
        // suffix such as ".000Z" are cut off first. A new formatter is built on each call, so no
        // instance is shared between threads.
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val cleanIso = iso.take(19)
            val d = sdf.parse(cleanIso)
            // A null parse result also falls back to now plus 20 minutes, so this function returns
            // a time instead of throwing.
            d?.time ?: (System.currentTimeMillis() + 20 * 60 * 1000)
        } catch(e: Exception) {
            System.currentTimeMillis() + 20 * 60 * 1000
        }
    }

    /**
     * Shows the parsed instant as hours and minutes in the device's default locale and time zone.
     * parseIsoDate does not throw, so an unparseable date shows the time 20 minutes from now
     * instead of "Just now".
     */
    private fun formatTimeOnly(iso: String): String {
        return try {
            val ms = parseIsoDate(iso)
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            sdf.format(java.util.Date(ms))
        } catch(e: Exception) { "Just now" }
    }

    /**
     * Buckets age by integer division: 90 minutes gives "1 h ago", 30 hours gives days 1 and
     * "Yesterday", and 50 hours gives days 2 and a "d MMM" date. A future time makes the
     * difference negative, so it reads "Just now"; an unparseable date maps to now plus 20 minutes
     * and lands there too.
     */
    private fun formatRelativeDate(iso: String): String {
        return try {
            val ms = parseIsoDate(iso)
            val diff = System.currentTimeMillis() - ms
            val mins = diff / (60 * 1000)
            val hours = mins / 60
            val days = hours / 24
            when {
                mins < 2 -> "Just now"
                mins < 60 -> "$mins min ago"
                hours < 24 -> "$hours h ago"
                days == 1L -> "Yesterday"
                else -> {
                    val sdf = SimpleDateFormat("d MMM", Locale.getDefault())
                    sdf.format(java.util.Date(ms))
                }
            }
        } catch (e: Exception) {
            "Recent"
        }
    }

    /**
     * Splits on "-" and "_" and upper-cases each word's first character, e.g. "whats_app" becomes
     * "Whats App"; an empty slug gives an empty string.
     */
    private fun prettifySlug(slug: String): String = slug.split("-", "_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    // Amounts given in MB count as 1 GB.
    private fun parseGb(dataStr: String): Int {
        // Reads the first run of digits and defaults to 1 when there is none, while any string
        // mentioning MB returns 1. E.g. "3GB" gives 3, "1.5GB" gives 1 and "500MB" gives 1.
        val num = Regex("\\d+").find(dataStr)?.value?.toIntOrNull() ?: 1
        return if (dataStr.contains("MB", ignoreCase = true)) 1 else num
    }

    /**
     * Input is upper-cased before matching a fixed set of ISO codes to dial prefixes; both "GB"
     * and "UK" give "+44".
     */
    private fun getDialCodeForIso(iso: String): String = when (iso.uppercase()) {
        "US", "CA" -> "+1"
        "GB", "UK" -> "+44"
        "RU" -> "+7"
        "IN" -> "+91"
        "NG" -> "+234"
        "BD" -> "+880"
        "ID" -> "+62"
        "PH" -> "+63"
        "BR" -> "+55"
        "MX" -> "+52"
        "DE" -> "+49"
        "FR" -> "+33"
        "IT" -> "+39"
        "ES" -> "+34"
        "TR" -> "+90"
        "AE" -> "+971"
        "VN" -> "+84"
        "TH" -> "+66"
        "JP" -> "+81"
        "SG" -> "+65"
        "NL" -> "+31"
        "PL" -> "+48"
        else -> {
            // Other codes get a number computed from the hash of their first two characters,
            // abs(hash % 900 + 10). For "ZZ" the hash is 90*31+90 = 2880, 2880 % 900 = 180, and
            // adding 10 gives "+190". A negative hash leaves a negative remainder, so results fall
            // between 0 and 909.
            val offset = iso.take(2).hashCode().let { Math.abs(it % 900 + 10) }
            "+$offset"
        }
    }

    /**
     * Configuration returned by getSiteSettings. The constructor defaults, such as both gateways
     * true and a minimum of 100.0, apply only where an argument is omitted. Both paths above pass
     * the gateway flags explicitly, so on the main path missing flags become false.
     * settingsRevision stays null on the deposits fallback.
     */
    data class SiteConfig(
        val usdRate: Double,
        val settingsRevision: String? = null,
        val banners: List<BannerItem>,
        val bannerHeight: String,
        val support: List<SupportChannel>,
        val paymentMethods: List<AppPaymentMethod> = emptyList(),
        val minDepositBdt: Double = 100.0,
        val gatewayBdtEnabled: Boolean = true,
        val gatewayCryptoEnabled: Boolean = true,
        val depositInstructions: String = ""
    )
}
