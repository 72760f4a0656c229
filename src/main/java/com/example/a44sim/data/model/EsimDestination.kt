/*
 * Immutable destination value with name, code, starting price and networks; tier defaults to
 * "country" and countries to 1.
 */
package com.example.a44sim.data.model

data class EsimDestination(
    val name: String,
    val code: String,
    val fromPrice: Double,
    val networks: String,
    val location: String = "",
    val logo: String? = null,
    val tier: String = "country",
    val countries: Int = 1
)
