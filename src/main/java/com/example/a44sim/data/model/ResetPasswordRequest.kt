/*
 * Bundles an email, a code and a new password into one value.
 */
package com.example.a44sim.data.model

data class ResetPasswordRequest(val email: String, val code: String, val password: String)
