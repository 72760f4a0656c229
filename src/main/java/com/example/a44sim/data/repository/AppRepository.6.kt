package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.data.util.IconResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(private val api: ApiService) {

    // Завершает заказ на бэке; при неуспешном ответе — ошибка с текстом от сервера.
    suspend fun finishOrder(orderId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // Network and parsing exceptions become Result.failure, so callers never see a throw from
        // here.
        try {
            val res = api.finishOrder(orderId)
            // Any successful response counts as finished; the body is not read.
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
            // A successful response with a null body is reported as a failure too, with the
            // message taken from the response.
            if (res.isSuccessful && body != null) {
                // A rate of zero or less means no conversion, so price is taken as already in USD;
                // with rate 90, a price of 180 becomes 2.0.
                val rate = sessionManager.getUsdRate()
                val records = body.orders.map { o ->
                    val priceUsd = if (rate > 0.0) o.price / rate else o.price
                    HistoryRecord(
                        appName = prettifySlug(o.product),
                        appLabel = o.product.take(2).uppercase(),
                        phone = o.phone,
                        date = formatRelativeDate(o.createdAt),
                        status = o.status.lowercase(),
                        // для возвращённых заказов сумма 0, иначе не меньше 0.01
                        amountUsd = if (o.refunded) 0.0 else maxOf(0.01, roundUsd(priceUsd)),
                        id = o.id,
                        operatorIcon = IconResolver.getServiceIcon(o.product),
                        regionIcon = IconResolver.getFlagIcon(o.country),
                        operator = "sms",
                        countryName = prettifySlug(o.country),
                        countryCode = o.country.take(2).uppercase()
                    )
                }
                // An empty orders list gives a successful empty list, not a failure.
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
            // The backend gets the in-stock flag as the string "1" or "0".
            val res = api.getStats(productSlug, period, country, if (inStockOnly) "1" else "0")
            val body = res.body()
            if (res.isSuccessful && body != null) {
                val rate = sessionManager.getUsdRate()
                val rows = body.rows.map { r ->
                    // без usdRate берём priceUsd сервера, иначе конвертим price/rate.
                    val priceUsd = if (rate > 0.0) r.price / rate else r.priceUsd
                    // Whatever roundUsd returns, priceUsd is never below 0.01, so a tiny converted
                    // price such as 0.004 shows as 0.01.
                    StatsRow(
                        country = r.country,
                        countryLabel = r.countryLabel,
                        // fallback на country.take(2), если iso нет.
                        iso = r.iso?.uppercase() ?: r.country.take(2).uppercase(),
                        flagIcon = IconResolver.getFlagIcon((r.iso ?: r.country)),
                        operator = r.operator,
                        operatorLabel = r.operatorLabel,
                        rate = r.rate,
                        qty = r.qty,
                        priceUsd = maxOf(0.01, roundUsd(priceUsd)),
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
}
