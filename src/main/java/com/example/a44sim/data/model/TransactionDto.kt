/*
 * Holds one transaction record; the USD amount, note and reference may be null, and balanceAfter
 * defaults to 0.0.
 */
package com.example.a44sim.data.model

data class TransactionDto(
    val id: String,
    val type: String,
    val amount: Double,
    val amountUsd: Double? = null,
    val balanceAfter: Double = 0.0,
    val note: String? = null,
    val refId: String? = null,
    val createdAt: String
)
