/*
 * Holds a single required field, the deposit amount in USD.
 */
package com.example.a44sim.data.model

data class CryptoDepositRequest(
    val amountUsd: Double
)
