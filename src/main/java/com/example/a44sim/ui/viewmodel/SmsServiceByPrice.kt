package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.SmsService

/** Sort SMS services by price ascending. */
class SmsServiceByPrice : Comparator<SmsService> {
    /**
     * Cheapest first. Equal prices compare as 0, so stable sorts keep their input order.
     */
    override fun compare(a: SmsService, b: SmsService): Int =
        compareValues(a.price, b.price)
}
