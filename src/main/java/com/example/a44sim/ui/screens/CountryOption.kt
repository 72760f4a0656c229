package com.example.a44sim.ui.screens

/** A country offer picked from the statistics list: its code and the price to confirm. */
data class CountryOption(val countryCode: String, val price: Double)
