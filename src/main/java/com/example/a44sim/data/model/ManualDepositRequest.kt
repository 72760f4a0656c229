/*
 * Asks for a deposit of an amount by a method, with string key-value details.
 */
package com.example.a44sim.data.model

data class ManualDepositRequest(
    val amount: Double,
    val method: String,
    val details: Map<String, String>
)
