package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.StatsRow

/** Sort stats rows by price ascending. */
class StatsRowByPrice : Comparator<StatsRow> {
    /**
     * Cheapest first. Equal prices compare as 0, so stable sorts keep their input order.
     */
    override fun compare(a: StatsRow, b: StatsRow): Int =
        compareValues(a.price, b.price)
}
