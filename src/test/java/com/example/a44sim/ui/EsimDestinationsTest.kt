/*
 * Drives the destination list through its category chips, its search and its two sorts, and opens
 * a regional bundle. Rows are told apart from chips and headings of the same name by their "plans
 * available" text, and order is judged by each row's vertical position.
 */
package com.example.a44sim.ui

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 15: eSIM destinations: categories, search, sort and the regional bundles. */
class EsimDestinationsTest : UiTest() {

    /**
     * A node whose merged text holds both the name and "plans available" is a destination row, not
     * a chip or a heading that shares the name.
     */
    private fun row(name: String) = has(hasText(name) and hasText("plans available", substring = true))

    @Test fun categoriesSearchSortAndBundles() {
        tap("eSIM")
        awaitText("Where are you travelling?")
        await("destinations") { row("Japan") && row("Europe") }
        // By price (the default): Japan ৳90, Turkey ৳180, Europe ৳400.
        assertTrue(top("Japan") < top("Turkey") && top("Turkey") < top("Europe"))
        tap("Popular")
        // The Popular sort follows catalogue order, where Europe comes before Turkey, the reverse
        // of the price order.
        await("catalogue order") { top("Europe") < top("Turkey") }
        tap("Countries")
        await("countries only") { !row("Europe") && !row("Global") }
        assertTrue(row("Turkey") && row("Japan"))
        tap("Regional")
        await("regional only") { row("Europe") && !row("Turkey") }
        tap("All")
        await("all") { row("Turkey") && row("Global") }
        type("Search 190+", "tur")
        await("search") { !row("Japan") }
        assertTrue(row("Turkey") && !shows("Regional bundles"))
        // The field is found by the text it now holds, "tur", and cleared.
        type("tur", "")
        // Asia Pacific lies below the fold of the lazy list that holds Japan, so it is scrolled
        // into view before the tap.
        scrollTo("Asia Pacific", inListOf = "Japan")
        tap("Asia Pacific")
        await("bundle toast") { toast?.contains("Regional bundles") == true }
    }
}
