package com.example.a44sim.data.repository

import android.content.Context
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.AccountStatsDto
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.data.model.WalletTx
import com.example.a44sim.data.util.IconResolver
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine functions that load eSIM orders, refund an eSIM and load account
// transactions, running their network calls on the IO dispatcher.
// Members used here but declared elsewhere in the class:
//   val sessionManager: SessionManager
//   private fun extractErrorMessage(response: Response<*>): String
//   fun roundUsd(priceUsd: Double): Double
//   private fun formatRelativeDate(iso: String): String
class AppRepository(private val context: Context) {

    private val api: ApiService = ApiClient.build(context)

    // ── MY ESIMS ──────────────────────────────────────────────────────────────
    suspend fun getMyEsims(): Result<List<MyEsim>> = withContext(Dispatchers.IO) {
        // Network and mapping exceptions come back as Result.failure instead of propagating to the
        // caller.
        try {
            val response = api.getEsimOrders()
            if (response.isSuccessful && response.body() != null) {
                val list = response.body()!!.orders.map { dto ->
                    val icon = IconResolver.getFlagIcon(dto.location.take(2))

                    val usdRate = sessionManager.getUsdRate()
                    // When no positive rate is stored, the price passes through unconverted rather
                    // than dividing by zero. With a price of 72 and a rate of 7.2, priceUsd is
                    // 10.0.
                    val priceUsd = if (usdRate > 0)
                        dto.price / usdRate else dto.price

                    // These three statuses all count as refunded. That clears the QR, activation
                    // code and manage URL and turns off refund eligibility.
                    val isRefunded = dto.status == "FAILED" || dto.status == "REFUNDED" || dto.status == "CANCELLED"

                    // The USD refund amount is floored at 0.01, so it never shows as zero.
                    // refundCreditCny keeps the unconverted order price.
                    MyEsim(
                        countryCode = dto.location.take(2).uppercase(),
                        name = dto.packageName,
                        size = "${dto.data} · ${dto.days} days",
                        status = if (isRefunded) "Refunded" else (if (dto.status == "READY") "Active" else dto.status),
                        active = dto.status == "READY" && !isRefunded,
                        dataLabel = dto.data,
                        region = dto.data,
                        speed = "valid for ${dto.days} days",
                        usage = if (isRefunded) 0f else 1f,
                        refunded = isRefunded,
                        refundNote = if (dto.refundable && !isRefunded) "Unused profile — eligible for instant refund" else null,
                        id = dto.id,
                        qrUrl = if (isRefunded) null else dto.qrCodeUrl,
                        activationCode = if (isRefunded) null else dto.activationCode,
                        iccid = dto.iccid,
                        manageUrl = if (isRefunded) null else dto.manageUrl,
                        canRefund = dto.refundable && !isRefunded,
                        refundAmountUsd = maxOf(0.01, roundUsd(priceUsd)),
                        refundCreditCny = dto.price,
                        days = dto.days,
                        createdAt = dto.createdAt,
                        flagIcon = icon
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
            // Success depends only on the HTTP status. The response body is never read.
            if (response.isSuccessful) Result.success(true)
            else Result.failure(Exception(extractErrorMessage(response)))
        } catch (e: Exception) { Result.failure(e) }
    }

    // ── WALLET ────────────────────────────────────────────────────────────────
    suspend fun getAccountTransactions(): Result<Pair<AccountStatsDto, List<WalletTx>>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getAccountTransactions()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // An amount of exactly 0 counts as negative and renders as "−$0.00". The minus is
                // U+2212, not a hyphen. amountUsd takes priority over abs(amount), so -12.5 with
                // no amountUsd gives "−$12.50".
                val txs = body.transactions.map { t ->
                    val isPositive = t.amount > 0
                    // The sign goes before the dollar sign
                    val amtStr = if (isPositive) {
                        "+$" + String.format(Locale.US, "%.2f", t.amountUsd ?: abs(t.amount))
                    } else {
                        "−$" + String.format(Locale.US, "%.2f", t.amountUsd ?: abs(t.amount))
                    }

                    val dateStr = formatRelativeDate(t.createdAt)

                    // A null note falls back to the transaction type for the label.
                    WalletTx(t.note ?: t.type, dateStr, amtStr, isPositive, t.id)
                }
                Result.success(Pair(body.stats, txs))
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

}
