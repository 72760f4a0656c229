/*
 * Holds an order outcome: the order and balance, or an error and code.
 */
package com.example.a44sim.data.model

data class BuyOrderResponse(
    val order: OrderDto? = null,
    val balance: Double? = null,
    val error: String? = null,
    val code: String? = null
)
