package com.example.a44sim.data.model

/**
 * A service with its price and available quantity; `icon` is optional.
 */
data class ServiceDto(
    val product: String,
    val label: String,
    val price: Double,
    val qty: Int,
    val icon: String? = null
)
