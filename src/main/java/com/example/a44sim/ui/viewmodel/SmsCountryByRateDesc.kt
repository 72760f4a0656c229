/*
 * Orders SMS countries with the highest rate first, and a null rate counts as 0.0.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.SmsCountry

class SmsCountryByRateDesc : Comparator<SmsCountry> {
    override fun compare(a: SmsCountry, b: SmsCountry): Int =
        compareValues(b.rate ?: 0.0, a.rate ?: 0.0)
}
