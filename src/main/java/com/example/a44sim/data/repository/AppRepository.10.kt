package com.example.a44sim.data.repository

import com.example.a44sim.data.api.ApiService
import com.example.a44sim.data.model.AppPaymentMethod
import com.example.a44sim.data.model.BannerItem
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.ManualDepositRequest
import com.example.a44sim.data.model.SupportChannel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(private val api: ApiService) {

    suspend fun createManualDeposit(amount: Double, method: String, details: Map<String, String>): Result<DepositDto> = withContext(Dispatchers.IO) {
        try {
            val res = api.createManualDeposit(ManualDepositRequest(amount, method, details))
            if (res.isSuccessful) {
                // A successful response with no body or no deposit still ends in a failure.
                res.body()?.deposit?.let { return@withContext Result.success(it) }
            }
            Result.failure(Exception(extractErrorMessage(res)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Dates that cannot be parsed fall back to 20 minutes from now.
    private fun parseIsoDate(iso: String): Long {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // Keeps only the first 19 characters, dropping fractional seconds and any zone suffix,
            // so the text is always read as UTC.
            val cleanIso = iso.take(19)
            val d = sdf.parse(cleanIso)
            d?.time ?: (System.currentTimeMillis() + 20 * 60 * 1000)
        } catch(e: Exception) {
            System.currentTimeMillis() + 20 * 60 * 1000
        }
    }

    private fun formatTimeOnly(iso: String): String {
        return try {
            val ms = parseIsoDate(iso)
            // The time is shown in the device's zone, not UTC.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            sdf.format(java.util.Date(ms))
        } catch(e: Exception) { "Just now" }
    }

    private fun formatRelativeDate(iso: String): String {
        return try {
            val ms = parseIsoDate(iso)
            val diff = System.currentTimeMillis() - ms
            val mins = diff / (60 * 1000)
            val hours = mins / 60
            val days = hours / 24
            when {
                // Future times, including the 20-minute fallback, give a negative difference and
                // show "Just now".
                mins < 2 -> "Just now"
                mins < 60 -> "$mins min ago"
                hours < 24 -> "$hours h ago"
                // Covers 24 to 47 hours ago.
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
     * "top-up_plan" becomes "Top Up Plan".
     */
    private fun prettifySlug(slug: String): String = slug.split("-", "_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    // Amounts given in MB count as 1 GB.
    private fun parseGb(dataStr: String): Int {
        // With no digits this defaults to 1, so "5GB" gives 5 and "GB" gives 1.
        val num = Regex("\\d+").find(dataStr)?.value?.toIntOrNull() ?: 1
        return if (dataStr.contains("MB", ignoreCase = true)) 1 else num
    }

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
            // Codes not listed get a number from the hash of the first two characters; the result
            // always lies in 0..909 and is the same on every run.
            val offset = iso.take(2).hashCode().let { Math.abs(it % 900 + 10) }
            "+$offset"
        }
    }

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
