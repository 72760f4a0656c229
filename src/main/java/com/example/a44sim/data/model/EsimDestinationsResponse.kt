/*
 * Wraps a list of destination DTOs; constructing it without a list gives an empty one.
 */
package com.example.a44sim.data.model

data class EsimDestinationsResponse(
    val destinations: List<EsimDestinationDto> = emptyList()
)
