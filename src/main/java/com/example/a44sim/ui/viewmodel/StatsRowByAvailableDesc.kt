/*
 * Orders stats rows with the most available first by comparing b before a.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.StatsRow

class StatsRowByAvailableDesc : Comparator<StatsRow> {
    override fun compare(a: StatsRow, b: StatsRow): Int =
        compareValues(b.available, a.available)
}
