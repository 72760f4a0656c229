/*
 * Holds account counters and two balances, each defaulting to zero.
 */
package com.example.a44sim.data.model

data class AccountStatsDto(
    val numbersUsed: Int = 0,
    val esimsBought: Int = 0,
    val balance: Double = 0.0,
    val balanceUsd: Double = 0.0,
)
