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

/** Job 15: eSIM destinations: categories, search, sort and the regional bundles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class EsimDestinationsTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun row(name: String) = app.has(hasText(name) and hasText("plans available", substring = true))

    @Test fun categoriesSearchSortAndBundles() {
        app.tap("eSIM")
        app.awaitText("Where are you travelling?")
        app.await("destinations") { row("Japan") && row("Europe") }
        // By price (the default): Japan ৳90, Turkey ৳180, Europe ৳400.
        assertTrue(app.top("Japan") < app.top("Turkey") && app.top("Turkey") < app.top("Europe"))
        app.tap("Popular")
        app.await("catalogue order") { app.top("Europe") < app.top("Turkey") }
        app.tap("Countries")
        app.await("countries only") { !row("Europe") && !row("Global") }
        assertTrue(row("Turkey") && row("Japan"))
        app.tap("Regional")
        app.await("regional only") { row("Europe") && !row("Turkey") }
        app.tap("All")
        app.await("all") { row("Turkey") && row("Global") }
        app.type("Search 190+", "tur")
        app.await("search") { !row("Japan") }
        assertTrue(row("Turkey") && !app.shows("Regional bundles"))
        app.type("tur", "")
        app.scrollTo("Asia Pacific", inListOf = "Japan")
        app.tap("Asia Pacific")
        app.await("bundle toast") { app.toast?.contains("Regional bundles") == true }
    }
}
