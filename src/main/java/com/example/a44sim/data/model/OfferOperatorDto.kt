/*
 * One operator offer within a country; only rate may be null.
 */
package com.example.a44sim.data.model

data class OfferOperatorDto(
    val operator: String,
    val label: String,
    val price: Double,
    val qty: Int,
    val rate: Double?,
)
