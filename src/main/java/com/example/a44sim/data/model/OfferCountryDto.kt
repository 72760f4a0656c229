/*
 * One country's offer with its operator offers; all fields but country and label have defaults.
 */
package com.example.a44sim.data.model

data class OfferCountryDto(
    val country: String,
    val label: String,
    val iso: String? = null,
    val flag: String? = null,
    val price: Double = 0.0,
    val qty: Int = 0,
    val rate: Double? = null,
    val operators: List<OfferOperatorDto> = emptyList(),
)
