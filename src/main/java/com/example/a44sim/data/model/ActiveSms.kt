/*
 * Describes one rented number awaiting an SMS; expiry, code and message body are mutable and can
 * change after creation.
 */
package com.example.a44sim.data.model

data class ActiveSms(
    val number: String,
    val serviceName: String,
    val serviceKey: String,
    val countryName: String,
    val countryCode: String,
    val price: Double,
    var expiresSeconds: Int = 20 * 60,
    var otp: String? = null,
    var smsBody: String? = null,
    val receivedAt: String = "09:31",
    val orderId: String = "",
    val expiresAtMillis: Long = 0L,
    val serviceIconUrl: String? = null,
    val countryFlagUrl: String? = null,
)
