/*
 * Pairs optional account stats with a transaction list that defaults to empty.
 */
package com.example.a44sim.data.model

data class AccountTransactionsResponse(
    val stats: AccountStatsDto? = null,
    val transactions: List<TransactionDto> = emptyList(),
)
