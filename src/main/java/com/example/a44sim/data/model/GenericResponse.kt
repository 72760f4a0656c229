/*
 * Carries a success flag plus an optional token and optional error text.
 */
package com.example.a44sim.data.model

data class GenericResponse(val success: Boolean = false, val token: String? = null, val error: String? = null)
