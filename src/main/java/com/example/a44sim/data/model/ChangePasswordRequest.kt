/*
 * Bundles the current and new passwords; both are required, non-null strings.
 */
package com.example.a44sim.data.model

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
