/*
 * Exercises home and its neighbouring screens for a signed-in account given ৳1500. The tests cover
 * the banner carousel and search, a saved session the server no longer knows, the statistics
 * sheet's period and sort, the live-support links, and bottom-bar navigation with system back.
 * Each test drives the UI by visible text and content descriptions, then checks AppViewModel state
 * read through vm.
 */
package com.example.a44sim.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.a44sim.stubs.NumberOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** Jobs 1 (a saved session, known or not to the stand-in), 8, 13, 25 and 26, signed in. */
class HomeUiTest : UiTest(funds = 1500.0) {

    @Test fun savedSessionOpensHome_balanceBannersSearch() {
        assertEquals("home", vm.currentScreen)
        awaitText("$12.30") // the ৳1500 the test gave, at ৳122 a dollar
        awaitText("Numbers from ৳30") // banners from the site settings
        // The catalogue's relative image paths, resolved on the app's base URL: the stand-in.
        assertEquals(listOf("img/banner-1.png", "img/mail.png").map { shop.server.baseUrl + it }, listOf(vm.banners[0].imageUrl, vm.supportChannels[0].iconUrl))
        compose.onNodeWithContentDescription("Banner 2").performClick()
        // Banner indices start at 0, so "Banner 2" is index 1. With two banners, Next wraps from 1
        // to 0 and Previous wraps from 0 back to 1.
        assertEquals(1, vm.activeBannerIndex)
        compose.onNodeWithContentDescription("Next banner").performClick()
        assertEquals(0, vm.activeBannerIndex)
        compose.onNodeWithContentDescription("Previous banner").performClick()
        assertEquals(1, vm.activeBannerIndex)
        idle(4) // the carousel's timer
        // Four seconds of looper time advance the carousel once, from 1 back to 0.
        assertEquals(0, vm.activeBannerIndex)
        type("Search…", "tele")
        awaitText("Telegram")
        awaitText("1 results")
        // The search field is now matched by the text it holds, "tele", and replaced.
        type("tele", "japan")
        awaitText("Japan")
        assertFalse(shows("Telegram"))
    }

    @Test fun savedSessionTheStandInNoLongerKnowsOpensOnSignIn() {
        val id = shop.account.id
        shop.state { tokens.values.removeAll { it == id } } // as after a restart of the stand-in
        // The new activity's view model reads the same preferences, so the forgotten token is
        // checked against the server.
        restart()
        await("sign-in") { vm.currentScreen == "auth" }
        awaitText("Continue as guest")
        assertFalse(vm.sessionManager.isLoggedIn())
    }

    @Test fun statisticsSheet_chipsAndARowOrders() {
        // Two days ago, Telegram numbers from XL in Indonesia: one got its code, one expired without.
        val ago = System.currentTimeMillis() - 2 * 86_400_000L
        shop.state {
            val s = catalogue.services[0]; val c = s.countries[1]; val xl = c.operators[1]
            // One delivered order with a code and one expired without give XL 1 delivery out of 2
            // over seven days, the 50.0 checked below.
            listOf("424242", null).forEach { code ->
                orders["old$code$ago"] = NumberOrder("old$code$ago", shop.account.id, s, c, xl, "+62", xl.price, ago, ago + 60_000)
                    .apply { smsCode = code; status = if (code == null) "EXPIRED" else "DELIVERED" }
            }
        }
        fun xlRate() = vm.statsRows.first { it.operator == "xl" }.deliveryRate
        await { vm.services.isNotEmpty() } // the sheet shows the first service's prices
        tap("Statistics")
        awaitText("Order →")
        assertEquals(68.5, xlRate()) // none in 24 hours: the catalogue's rate
        tap("7 days")
        await { vm.statsPeriod == "7d" && xlRate() == 50.0 }
        tap("Cheapest")
        // Every adjacent pair must be in non-decreasing price order.
        await { vm.statsSortBy == "price" && vm.filteredStatsRows.zipWithNext().all { (a, b) -> a.price <= b.price } }
        awaitText("Order →")
        tap("Order →")
        // The sheet closes and the buy dialog opens on the countries screen of the first service.
        await { !vm.showStatsSheet && vm.showBuyConfirmDialog && vm.currentScreen == "sms-cty" }
    }

    @Test fun liveSupportListsChannels_aTapOpensItsUrl() {
        awaitText("Numbers from ৳30")
        compose.onNodeWithContentDescription("Live support").performClick()
        awaitText("Need help? We're here.")
        assertTrue(shows("Hotline"))
        tap("E-mail")
        // Robolectric records the channel's intent instead of starting an activity, and the dialog
        // closes after the tap.
        assertEquals("mailto:help@shop.invalid", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        assertFalse(vm.showLiveSupportDialog)
    }

    @Test fun bottomBarTabs_systemBack_toast() {
        tap("Numbers")
        assertEquals("sms-svc", vm.currentScreen)
        tap("eSIM")
        assertEquals("esim-cty", vm.currentScreen)
        tap("Orders")
        assertEquals("history", vm.currentScreen)
        tap("Home")
        tap("Virtual numbers for SMS")
        assertEquals("sms-svc", vm.currentScreen)
        tap("Profile")
        tap("Change password")
        assertEquals("password", vm.currentScreen)
        // System back from the password screen returns to profile, the screen it was opened from.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { vm.currentScreen == "profile" }
        tap("Push notifications")
        awaitText("Push notifications: Codes only")
        // The toast clears itself once about three seconds of looper time have passed.
        idle(3)
        await { !shows("Push notifications: Codes only") }
    }
}
