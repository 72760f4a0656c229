/*
 * Orders SmsCountry entries by ascending actualPrice through the standard library's compareValues,
 * so the cheapest countries sort first.
 */
package com.example.a44sim.data.repository

import com.example.a44sim.data.model.SmsCountry

class PriceComparator<T> : Comparator<SmsCountry> {
    override fun compare(a: SmsCountry, b: SmsCountry) =
        compareValues(a.actualPrice, b.actualPrice)
}
