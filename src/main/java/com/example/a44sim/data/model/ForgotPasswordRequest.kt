/*
 * Request body for ApiService.forgotPassword. Moshi writes it as a single email field.
 */
package com.example.a44sim.data.model

data class ForgotPasswordRequest(val email: String)
