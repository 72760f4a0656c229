/*
 * Describes one eSIM the user holds: plan, data left and total, expiry, a progress value,
 * activation details, prices and refund state.
 */
package com.example.a44sim.data.model

/**
 * Only the first nine fields must be given; the rest default to empty, null, false, zero or one
 * day.
 */
data class MyEsim(
    val code: String,
    val name: String,
    val plan: String,
    val status: String,
    val isAvailableToUse: Boolean,
    val leftData: String,
    val totalData: String,
    val expires: String,
    val progressPct: Float,
    val isRefunded: Boolean = false,
    val refundNote: String? = null,
    val id: String = "",
    val qrCodeUrl: String? = null,
    val activationCode: String? = null,
    val flagUrl: String? = null,
    val iccid: String? = null,
    val manageUrl: String? = null,
    val refundable: Boolean = false,
    val priceUsd: Double = 0.0,
    val priceBdt: Double = 0.0,
    val days: Int = 1,
    val createdAt: String = ""
)
