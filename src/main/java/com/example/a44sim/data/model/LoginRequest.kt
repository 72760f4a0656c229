/*
 * Pairs an identifier with a password for a login request.
 */
package com.example.a44sim.data.model

data class LoginRequest(val identifier: String, val password: String)
