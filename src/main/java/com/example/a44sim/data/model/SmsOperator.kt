/*
 * One operator choice, with its price, stock quantity and a cheapest flag.
 */
package com.example.a44sim.data.model

data class SmsOperator(
    val operator: String,
    val label: String,
    val price: Double,
    val qty: Int,
    val rate: Double? = null,
    val isCheapest: Boolean = false,
)
