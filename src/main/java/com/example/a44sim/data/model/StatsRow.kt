/*
 * Stats row per country and operator; only flagUrl and deliveryRate may be null, and no field has
 * a default.
 */
package com.example.a44sim.data.model

data class StatsRow(
    val countrySlug: String,
    val countryName: String,
    val countryCode: String,
    val flagUrl: String?,
    val operator: String,
    val operatorName: String,
    val deliveryRate: Double?,
    val available: Int,
    val price: Double
)
