/*
 * Body of ApiService.register. Moshi writes its three properties as JSON fields.
 */
package com.example.a44sim.data.model

data class RegisterRequest(val username: String, val email: String, val password: String)
