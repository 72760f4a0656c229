package com.example.a44sim.data.model

// ---- buy ----

data class BuyOrderRequest(
    val country: String,
    val product: String,
    val operator: String? = "any", // default "any"
)
