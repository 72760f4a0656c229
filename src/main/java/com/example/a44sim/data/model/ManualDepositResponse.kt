/*
 * Carries the outcome of a manual deposit: a deposit or an error, each defaulting to null.
 */
package com.example.a44sim.data.model

data class ManualDepositResponse(
    val deposit: DepositDto? = null,
    val error: String? = null
)
