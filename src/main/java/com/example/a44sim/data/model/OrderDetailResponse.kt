/*
 * Order, balance and error text, each nullable and defaulting to null.
 */
package com.example.a44sim.data.model

data class OrderDetailResponse(
    val order: OrderDto? = null,
    val balance: Double? = null,
    val error: String? = null,
)
