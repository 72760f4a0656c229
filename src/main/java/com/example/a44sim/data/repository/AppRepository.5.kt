package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.ActiveSms
import com.example.a44sim.data.model.BuyOrderRequest
import com.example.a44sim.data.model.BuySmsResult
import com.example.a44sim.data.util.IconResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(
    private val api: ApiService,
    val sessionManager: SessionManager
) {

    /**
     * Runs on the IO dispatcher and never throws Exception subclasses; network, parse and HTTP
     * errors all come back as Result.failure.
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
            // A successful HTTP status with no order in the body still counts as a failure.
            if (res.isSuccessful && res.body()?.order != null) {
                val dto = res.body()!!.order!!
                val newBalance = res.body()!!.balance
                
                // Convert the order price to USD with the session rate, when one is set.
                val rate = sessionManager.getUsdRate().toDouble()
                // With a rate of 90, a price of 90 becomes 1.0; a rate of zero or less leaves the
                // price as returned.
                val rawPriceUsd = if (rate > 0) dto.price / rate else dto.price
                
                val expiryMillis = parseIsoDate(dto.expiresAt)
                val calculatedRemaining = ((expiryMillis - System.currentTimeMillis()) / 1000).toInt()

                // The price is floored at 0.01 after rounding, and an expiry that is not in the
                // future gives a 20-minute countdown.
                val active = ActiveSms(
                    number = dto.phone,
                    serviceName = serviceName,
                    serviceKey = serviceKey,
                    country = countryName,
                    countryCode = countryCode,
                    price = maxOf(0.01, roundUsd(rawPriceUsd)),
                    remainingSecs = if (calculatedRemaining > 0) calculatedRemaining else 20 * 60,
                    smsCode = dto.smsCode,
                    smsText = dto.smsText,
                    time = formatTimeOnly(dto.createdAt),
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
     * Only remainingSecs, smsCode and smsText change; every other field is carried over from
     * currentActive.
     */
    suspend fun pollOrder(
        orderId: String,
        currentActive: ActiveSms
    ): Result<ActiveSms> = withContext(Dispatchers.IO) {
        try {
            val res = api.getOrder(orderId)
            if (res.isSuccessful && res.body()?.order != null) {
                val dto = res.body()!!.order!!
                // A stored expiry wins over the server's, so only a value of zero or less is
                // replaced.
                val expiryMillis = if (currentActive.expiresAtMillis > 0) {
                    currentActive.expiresAtMillis
                } else {
                    parseIsoDate(dto.expiresAt)
                }
                val calculatedRemaining = ((expiryMillis - System.currentTimeMillis()) / 1000).toInt()
                
                val updated = currentActive.copy(
                    remainingSecs = if (calculatedRemaining > 0) calculatedRemaining else 0,
                    smsCode = dto.smsCode,
                    smsText = dto.smsText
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
            // Success depends on the HTTP status alone; the body is not read.
            if (res.isSuccessful) Result.success(true)
            else Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) { Result.failure(e) }
    }
}
