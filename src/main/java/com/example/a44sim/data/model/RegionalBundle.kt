package com.example.a44sim.data.model

/** A regional plan with its starting price. */
data class RegionalBundle(val name: String, val sub: String, val fromPrice: Double)
