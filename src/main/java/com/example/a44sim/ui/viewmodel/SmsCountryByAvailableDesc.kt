/*
 * Orders SMS countries with the most available numbers first by comparing b before a.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.SmsCountry

class SmsCountryByAvailableDesc : Comparator<SmsCountry> {
    override fun compare(a: SmsCountry, b: SmsCountry): Int =
        compareValues(b.available, a.available)
}
