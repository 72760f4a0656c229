/*
 * Orders stats rows with the highest delivery rate first, and a null rate counts as 0.0.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.StatsRow

class StatsRowByDeliveryRateDesc : Comparator<StatsRow> {
    override fun compare(a: StatsRow, b: StatsRow): Int =
        compareValues(b.deliveryRate ?: 0.0, a.deliveryRate ?: 0.0)
}
