/*
 * Orders eSIM destinations so the lowest fromPrice comes first.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.EsimDestination

/** Sort eSIM destinations by from-price ascending. */
class EsimDestinationByFromPrice : Comparator<EsimDestination> {
    /**
     * Ties return 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: EsimDestination, b: EsimDestination): Int =
        compareValues(a.fromPrice, b.fromPrice)
}
