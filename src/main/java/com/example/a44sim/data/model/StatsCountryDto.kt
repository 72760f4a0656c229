/*
 * Per-country quantity entry; iso defaults to null and qty to 0.
 */
package com.example.a44sim.data.model

data class StatsCountryDto(
    val country: String,
    val label: String,
    val iso: String? = null,
    val qty: Int = 0
)
