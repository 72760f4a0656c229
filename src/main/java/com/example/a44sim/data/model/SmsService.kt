/*
 * One service entry, with its key, price, available count and an optional icon.
 */
package com.example.a44sim.data.model

data class SmsService(
    val name: String,
    val key: String,
    val price: Double,
    val available: Int,
    val productSlug: String = "",
    val iconUrl: String? = null,
)
