/*
 * Holds a verification status or error string, both null unless set.
 */
package com.example.a44sim.data.model

data class DepositVerifyResponse(
    val status: String? = null,
    val error: String? = null
)
