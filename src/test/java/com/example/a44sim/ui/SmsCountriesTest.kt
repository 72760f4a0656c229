package com.example.a44sim.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.a44sim.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 10: a service's countries with their operators, search, the three sorts and the LOWEST tag. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SmsCountriesTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun offersSearchSortAndLowest() {
        app.openService("Telegram")
        app.awaitText("United Kingdom")
        // By price (the default): Indonesia (৳45) before the UK (৳58), and it carries the tag.
        assertTrue(app.top("Indonesia") < app.top("United Kingdom"))
        assertTrue(app.has(hasText("Indonesia") and hasText("LOWEST")))
        assertTrue(app.shows("$0.37") && app.shows("$0.48"))
        app.tap("Success rate")
        app.await("rate order") { app.top("United Kingdom") < app.top("Indonesia") }
        app.tap("Popular")
        app.await("stock order") { app.top("Indonesia") < app.top("United Kingdom") }
        // The operators of an offer, in the buy dialog.
        app.tap("United Kingdom")
        app.awaitText("Vodafone · $0.53")
        assertTrue(app.shows("EE · $0.48"))
        app.tap("Cancel")
        app.await("dialog closed") { !app.shows("Vodafone") }
        app.type("Find country", "indo")
        app.await("search") { !app.shows("United Kingdom") }
        assertTrue(app.has(hasText("Indonesia") and hasText("LOWEST")))
    }
}
