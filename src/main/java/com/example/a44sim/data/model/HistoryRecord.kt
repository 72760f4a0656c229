/*
 * Describes one past entry by service, number, time, status and amount; id defaults to blank, type
 * to sms, the rest to null.
 */
package com.example.a44sim.data.model

data class HistoryRecord(
    val serviceName: String,
    val serviceKey: String,
    val number: String,
    val whenTime: String,
    val status: String,
    val amount: Double,
    val id: String = "",
    val iconUrl: String? = null,
    val flagUrl: String? = null,
    val type: String = "sms",
    val countryName: String? = null,
    val countryCode: String? = null
)
