/*
 * Wraps a single required Double amount with no default.
 */
package com.example.a44sim.data.model

data class BdtDepositRequest(
    val amount: Double,
)
