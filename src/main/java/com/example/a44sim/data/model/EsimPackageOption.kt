/*
 * Models a package choice and derives its price, per-GB price and speed label, preferring real
 * values when they are present.
 */
package com.example.a44sim.data.model

data class EsimPackageOption(
    val dataGb: Int,
    val days: Int,
    val rateDiscount: Double = 1.0,
    val code: String = "",
    val realPrice: Double = 0.0,
    val realSpeed: String? = null
) {
    fun calculatePrice(basePrice: Double): Double {
        // A positive realPrice wins; otherwise 5 GB at base 2.0 with discount 0.9 gives 9.0,
        // rounded to cents.
        if (realPrice > 0) return realPrice
        return Math.round(dataGb * basePrice * rateDiscount * 100.0) / 100.0
    }
    
    fun perGbPrice(basePrice: Double): Double {
        // The dataGb check keeps the real per-GB price from dividing by zero.
        if (realPrice > 0 && dataGb > 0) return Math.round((realPrice / dataGb) * 100.0) / 100.0
        return Math.round(rateDiscount * basePrice * 100.0) / 100.0
    }
    
    fun speed(): String {
        return realSpeed ?: if (dataGb >= 10) "5G where available" else "4G / LTE"
    }
}
