/*
 * Holds one user's account record; both balances default to 0.0 but may be null.
 */
package com.example.a44sim.data.model

data class UserDto(
    val id: String,
    val username: String,
    val email: String,
    val role: String,
    val balance: Double? = 0.0,
    val balanceUsd: Double? = 0.0,
)
