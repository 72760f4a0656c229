/*
 * Holds a deposit URL and deposit id, or error text; each defaults to null.
 */
package com.example.a44sim.data.model

data class DepositUrlResponse(
    val url: String? = null,
    val depositId: String? = null,
    val error: String? = null
)
