package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.BuyEsimRequest
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.EsimOrderDto
import com.example.a44sim.data.model.EsimPackageOption
import com.example.a44sim.data.util.IconResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(
    private val api: ApiService
) {

    // -----------------------
    // eSIM
    // -----------------------

    suspend fun getEsimDestinations(): Result<List<EsimDestination>> = withContext(Dispatchers.IO) {
        // Errors are returned as a failed Result rather than thrown.
        try {
            val res = api.getEsimDestinations()
            if (res.isSuccessful && res.body() != null) {
                val usdRate = sessionManager.getUsdRate()
                val dtos = res.body()!!.destinations
                // Prices are divided by the USD rate, so 90.0 at a rate of 45.0 becomes 2.0 before
                // rounding. A rate of zero or below leaves the price unconverted instead of
                // dividing by it.
                val mapped = dtos.map { dto ->
                    val convertedUsd = if (usdRate > 0.0) dto.fromPrice / usdRate else dto.fromPrice
                    
                    // Resolve logo, falling back to the flag icon for the ISO code
                    val finalLogo = dto.logo ?: IconResolver.getFlagIcon(dto.iso)
                    
                    // Resolve tier
                    val finalTier = dto.tier ?: when {
                        // The name check runs first, so a destination named Global is tagged
                        // global even when it spans many countries.
                        dto.name.contains("Global", ignoreCase = true) -> "global"
                        (dto.countries ?: 1) > 1 -> "regional"
                        else -> "country"
                    }

                    // The displayed price never drops below 1.0, however small the converted
                    // value. Without an ISO code, the flag is the first two letters of the
                    // location, upper-cased.
                    EsimDestination(
                        country = dto.name,
                        flag = dto.iso ?: dto.location.take(2).uppercase(),
                        fromPrice = maxOf(1.0, roundUsd(convertedUsd)),
                        plans = "${dto.count} plans available",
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
                val mapped = dtos.map { dto ->
                    val convertedUsd = if (usdRate > 0.0) dto.price / usdRate else dto.price
                    // Package prices are floored at 0.1 instead.
                    EsimPackageOption(
                        dataGb = parseGb(dto.data),
                        validityDays = dto.days,
                        unlimited = 1.0,
                        code = dto.code,
                        priceUsd = maxOf(0.1, roundUsd(convertedUsd)),
                        speed = dto.speed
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

    suspend fun buyEsim(packageCode: String): Result<EsimOrderDto> = withContext(Dispatchers.IO) {
        try {
            val res = api.buyEsim(BuyEsimRequest(packageCode))
            // A successful response with no order in its body still counts as a failure.
            if (res.isSuccessful && res.body()?.order != null) {
                Result.success(res.body()!!.order!!)
            } else {
                Result.failure(Exception(extractErrorMessage(res)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
