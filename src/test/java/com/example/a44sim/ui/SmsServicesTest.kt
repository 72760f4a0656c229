/*
 * Checks the services list: its default popularity order, the price sort, the search filter, and
 * that tapping a service opens its countries.
 */
package com.example.a44sim.ui

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 9: the services list, its search and its sort. */
class SmsServicesTest : UiTest() {

    @Test fun listSearchAndSort() {
        tap("Numbers")
        awaitText("Select service")
        awaitText("Google")
        // Popular first: most numbers available.
        assertTrue(top("Telegram") < top("WhatsApp") && top("WhatsApp") < top("Google"))
        tap("Price")
        // The price sort puts the cheapest service first, reversing the popular order.
        await("price order") { top("Google") < top("Telegram") && top("Telegram") < top("WhatsApp") }
        type("Find website or app", "whats")
        await("search") { !shows("Telegram") }
        assertTrue(shows("WhatsApp"))
        assertFalse(shows("Google"))
        tap("WhatsApp")
        // Selecting a service stores it in the view model and switches to the countries screen.
        await("countries") { vm.currentScreen == "sms-cty" && vm.selectedSmsService?.name == "WhatsApp" }
    }
}
