/*
 * Destination record in which only location and name are required; the rest default, with count 0
 * and fromPrice 0.0.
 */
package com.example.a44sim.data.model

data class EsimDestinationDto(
    val location: String,
    val name: String,
    val iso: String? = null,
    val logo: String? = null,
    val tier: String? = null,
    val countries: Int? = null,
    val count: Int = 0,
    val fromPrice: Double = 0.0,
)
