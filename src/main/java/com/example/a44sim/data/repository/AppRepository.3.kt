package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.AppPaymentField
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.BannerItem
import com.example.a44sim.data.model.PaymentMethodDto
import com.example.a44sim.data.model.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository {

    private val api: ApiService

    suspend fun getMe(): Result<UserDto?> = withContext(Dispatchers.IO) {
        try {
            val res = api.getMe()
            // A successful status with an empty body is treated as a failure.
            if (res.isSuccessful && res.body() != null) {
                val meResp = res.body()!!
                meResp.usdRate?.let { sessionManager.saveUsdRate(it) }
                // The stored token is kept and only the user fields are refreshed. A null user
                // leaves the session untouched, yet the result still succeeds with null.
                meResp.user?.let { u ->
                    sessionManager.saveSession(sessionManager.token, u.id, u.username, u.email, u.role)
                }
                Result.success(meResp.user)
            } else Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun resolveImageUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else "https://sim-shop.example/".removeSuffix("/") + "/" + path.removePrefix("/")

    private fun mapPaymentMethods(rawList: List<PaymentMethodDto>?): List<AppPaymentMethod> {
        // Null and empty lists both give an empty list. Disabled methods are dropped, and a blank
        // account label becomes the default.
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

    suspend fun getSiteSettings(): Result<SiteConfig> = withContext(Dispatchers.IO) {
        try {
            val res = api.getSettings()
            if (res.isSuccessful && res.body() != null) {
                val body = res.body()!!
                // A missing rate falls back to 130.0, and that default is saved too, overwriting
                // any rate stored earlier.
                val usdRate = body.usdRate ?: 130.0
                sessionManager.saveUsdRate(usdRate)
                // Disabled banners and banners without an image are skipped.
                val banners = body.banners.filter { it.enabled && it.image.isNotBlank() }.map { b ->
                    BannerItem(b.id, resolveImageUrl(b.image), b.link ?: "", b.alt ?: "")
                }
                // Channels without a URL are skipped. The icon URL is resolved only when present.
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
                // The fallback succeeds only when all four deposit fields are present; if any is
                // null, the whole call fails instead of filling in defaults.
                if (depositRes.isSuccessful && body?.paymentMethods != null && body.minDepositBdt != null &&
                    body.gatewayBdtEnabled != null && body.gatewayCryptoEnabled != null
                ) {
                    // The deposits response carries no rate, so the last saved rate is reused
                    // here.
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
                    // A failed fallback reports the error from the original settings response, not
                    // from the deposits response.
                    Result.failure(Exception(extractErrorMessage(res)))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
