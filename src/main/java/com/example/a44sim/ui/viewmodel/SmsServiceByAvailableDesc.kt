package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.SmsService

/** Sort SMS services by available count descending. */
class SmsServiceByAvailableDesc : Comparator<SmsService> {
    /**
     * The arguments are swapped to sort descending, so the most available service comes first.
     */
    override fun compare(a: SmsService, b: SmsService): Int =
        compareValues(b.available, a.available)
}
