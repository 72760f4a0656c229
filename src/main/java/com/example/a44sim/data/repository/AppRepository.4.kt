package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.OfferCountryDto
import com.example.a44sim.data.model.OfferOperatorDto
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsOperator
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.util.IconResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(private val api: ApiService) {

    // ═══════════════════════════════════════════════════════════
    //  AUTH
    // ═══════════════════════════════════════════════════════════

    suspend fun logout(): Result<Boolean> = withContext(Dispatchers.IO) {
        // This never returns a failure. The local session is cleared whether or not the server
        // call succeeds.
        try {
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
        // Non-positive prices become the 0.01 floor. Others are rounded to cents, e.g. 1.236 →
        // 1.24, but 0.004 → 0.0, which is why callers also apply maxOf(0.01, ...).
        return if (priceUsd <= 0) 0.01 else Math.round(priceUsd * 100) / 100.0
    }

    suspend fun getServices(): Result<List<SmsService>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getServices()
            // A success code with an empty body is also reported as a failure.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val usdRate = sessionManager.usdRate

                // With a usdRate of 0 or less the raw price is shown unconverted. Otherwise a
                // price of 200 at rate 40 shows as 5.0.
                val items = body.services.map { dto ->
                    // Convert price → USD display value (divide by usdRate)
                    val priceUsd = if (usdRate > 0) dto.price / usdRate else dto.price
                    // short is the first two letters of product, uppercased, and the price never
                    // drops below 0.01.
                    SmsService(
                        name = dto.label,
                        short = dto.product.take(2).uppercase(),
                        price = maxOf(0.01, roundUsd(priceUsd)),
                        qty = dto.qty,
                        product = dto.product,
                        icon = dto.icon ?: IconResolver.getServiceIcon(dto.product)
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
                val usdRate = sessionManager.usdRate

                // Uses the same usdRate conversion as services. The list is sorted cheapest
                // country first by converted price.
                val countries = body.countries.map { dto: OfferCountryDto ->
                    // Convert price → USD
                    val priceUsd = if (usdRate > 0) dto.price / usdRate else dto.price
                    // Without iso, the first two letters of country are used, uppercased before
                    // the dial-code lookup.
                    val iso = (dto.iso ?: dto.country.take(2)).uppercase()
                    SmsCountry(
                        label   = dto.label,
                        iso     = iso,
                        dialCode = getDialCodeForIso(iso),
                        rate    = 1.0,
                        count   = dto.qty,
                        country = dto.country,
                        medal   = "any",
                        price   = maxOf(0.01, roundUsd(priceUsd)),
                        iconUrl = dto.flag ?: IconResolver.getFlagIcon(dto.iso ?: iso),
                        maxPrice = dto.rate,
                        operators = dto.operators.map { op: OfferOperatorDto ->
                            val opPrice = if (usdRate > 0) op.price / usdRate else op.price
                            // Operator prices get the same conversion and 0.01 floor as the
                            // country price.
                            SmsOperator(op.operator, op.label, maxOf(0.01, roundUsd(opPrice)), op.qty, op.rate)
                        }
                    )
                }.sortedBy { it.price }
                Result.success(countries)
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
