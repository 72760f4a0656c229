/*
 * Holds an optional order plus error and code strings, all defaulting to null.
 */
package com.example.a44sim.data.model

data class BuyEsimResponse(
    val order: EsimOrderDto? = null,
    val error: String? = null,
    val code: String? = null,
)
