/*
 * Wraps a list of order DTOs; constructing it without a list gives an empty one.
 */
package com.example.a44sim.data.model

data class EsimOrdersResponse(
    val orders: List<EsimOrderDto> = emptyList()
)
