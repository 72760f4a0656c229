/*
 * A list of orders plus an optional balance, and the list defaults to empty.
 */
package com.example.a44sim.data.model

data class OrderListResponse(
    val orders: List<OrderDto> = emptyList(),
    val balance: Double? = null,
)
