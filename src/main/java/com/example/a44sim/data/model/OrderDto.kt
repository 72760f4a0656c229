/*
 * One order with its phone, price, status, SMS result and timestamps kept as strings. Operator
 * defaults to "any", the flags default to false and the SMS fields default to null.
 */
package com.example.a44sim.data.model

data class OrderDto(
    val id: String,
    val product: String,
    val country: String,
    val operator: String = "any",
    val phone: String,
    val price: Double,
    val status: String,
    val smsCode: String? = null,
    val smsText: String? = null,
    val refunded: Boolean = false,
    val dismissed: Boolean = false,
    val createdAt: String,
    val expiresAt: String,
    val canCancel: Boolean = false,
    val live: Boolean = false,
)
