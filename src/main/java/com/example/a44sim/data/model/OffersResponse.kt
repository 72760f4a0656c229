/*
 * Wraps the country offers, and a missing list defaults to empty.
 */
package com.example.a44sim.data.model

data class OffersResponse(
    val countries: List<OfferCountryDto> = emptyList(),
)
