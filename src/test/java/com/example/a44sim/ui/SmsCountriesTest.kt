package com.example.a44sim.ui

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: a service's countries with their operators, search, the three sorts and the LOWEST tag. */
class SmsCountriesTest : UiTest() {

    @Test fun offersSearchSortAndLowest() {
        openService("Telegram")
        awaitText("United Kingdom")
        // By price (the default): Indonesia (৳45) before the UK (৳58), and it carries the tag.
        assertTrue(top("Indonesia") < top("United Kingdom"))
        assertTrue(has(hasText("Indonesia") and hasText("LOWEST")))
        assertTrue(shows("$0.37") && shows("$0.48"))
        tap("Success rate")
        await("rate order") { top("United Kingdom") < top("Indonesia") }
        tap("Popular")
        await("stock order") { top("Indonesia") < top("United Kingdom") }
        // The operators of an offer, in the buy dialog.
        tap("United Kingdom")
        awaitText("Vodafone · $0.53")
        assertTrue(shows("EE · $0.48"))
        tap("Cancel")
        await("dialog closed") { !shows("Vodafone") }
        type("Find country", "indo")
        await("search") { !shows("United Kingdom") }
        assertTrue(has(hasText("Indonesia") and hasText("LOWEST")))
    }
}
