package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.BdtDepositRequest
import com.example.a44sim.data.model.CryptoDepositRequest
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.DepositUrlResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deposit calls: each runs on the IO dispatcher and wraps the API response in a Result.
class AppRepository(
    private val api: ApiService
) {

    // Succeeds only when the response carries a non-empty payment URL
    suspend fun createBdtDeposit(amountBdt: Double): Result<DepositUrlResponse> =
        withContext(Dispatchers.IO) {
            // Any exception thrown by the call becomes a failed Result and is not rethrown.
            try {
                val res = api.createBdtDeposit(BdtDepositRequest(amountBdt))
                // A 2xx status with a null body or a null or empty url still counts as a failure.
                if (res.isSuccessful && !res.body()?.url.isNullOrEmpty())
                    // The check above ensures the body is non-null here, because a non-empty url
                    // needs a body.
                    Result.success(res.body()!!)
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }

    // Succeeds only when the response carries a non-empty payment URL
    suspend fun createCryptoDeposit(amountUsd: Double): Result<DepositUrlResponse> =
        withContext(Dispatchers.IO) {
            try {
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
                val res = api.verifyDeposit(depositId)
                // The body itself must be present; only its status may be null.
                if (res.isSuccessful && res.body() != null)
                    Result.success(res.body()?.status ?: "pending")
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }

    suspend fun getDeposits(): Result<List<DepositDto>> =
        withContext(Dispatchers.IO) {
            try {
                val res = api.getDeposits()
                // An empty deposits list still succeeds; only a missing body fails.
                if (res.isSuccessful && res.body() != null) Result.success(res.body()!!.deposits)
                else Result.failure(Exception(extractErrorMessage(res)))
            } catch (e: Exception) { Result.failure(e) }
        }
}
