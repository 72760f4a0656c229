/*
 * Stats row carrying both priceUsd and price; omitted optional fields default to null or zero.
 */
package com.example.a44sim.data.model

data class StatsRowDto(
    val country: String,
    val countryLabel: String,
    val iso: String? = null,
    val operator: String,
    val operatorLabel: String,
    val rate: Double? = null,
    val qty: Int = 0,
    val priceUsd: Double = 0.0,
    val price: Double = 0.0
)
