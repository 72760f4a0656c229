/*
 * Holds six nullable fields defaulting to null, so any subset may be present.
 */
package com.example.a44sim.data.model

data class AuthResponse(
    val user: UserDto? = null,
    val token: String? = null,
    val verify: Boolean? = null,
    val email: String? = null,
    val error: String? = null,
    val code: String? = null,
)
