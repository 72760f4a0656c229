/*
 * Describes a country that offers SMS numbers, with its dial code, stock count and pricing values.
 */
package com.example.a44sim.data.model

/**
 * The operator field defaults to "any" and the operators list defaults to empty.
 */
data class SmsCountry(
    val name: String,
    val code: String,
    val dialCode: String,
    val multiplier: Double = 1.0,
    val available: Int = 0,
    val countrySlug: String = "",
    val operator: String = "any",
    val actualPrice: Double = 0.0,
    val flagUrl: String? = null,
    val rate: Double? = null,
    val operators: List<SmsOperator> = emptyList(),
)
