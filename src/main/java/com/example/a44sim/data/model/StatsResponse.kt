/*
 * Stats rows plus country list; both default to empty lists.
 */
package com.example.a44sim.data.model

data class StatsResponse(
    val rows: List<StatsRowDto> = emptyList(),
    val countries: List<StatsCountryDto> = emptyList()
)
