/*
 * Describes one deposit; id, amount, method, status and createdAt are required, the other fields
 * optional.
 */
package com.example.a44sim.data.model

data class DepositDto(
    val id: String,
    val amount: Double,
    val method: String,
    val methodName: String? = null,
    val reference: String? = null,
    val status: String,
    val adminNote: String? = null,
    val createdAt: String
)
