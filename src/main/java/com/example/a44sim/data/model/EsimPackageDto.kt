/*
 * Holds one package entry: code, name, data text, days, optional speed and price.
 */
package com.example.a44sim.data.model

data class EsimPackageDto(
    val code: String,
    val name: String,
    val data: String,
    val days: Int,
    val speed: String? = null,
    val price: Double = 0.0
)
