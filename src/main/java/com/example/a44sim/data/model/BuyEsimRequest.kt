/*
 * Wraps a single required packageCode string with no default.
 */
package com.example.a44sim.data.model

data class BuyEsimRequest(
    val packageCode: String,
)
