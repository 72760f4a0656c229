/*
 * Pairs an email address with a code; both fields are required, non-null strings.
 */
package com.example.a44sim.data.model

data class VerifyRequest(val email: String, val code: String)
