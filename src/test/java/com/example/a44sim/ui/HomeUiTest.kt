package com.example.a44sim.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** Jobs 1 (saved session), 8, 13, 25 and 26, signed in. */
class HomeUiTest : UiTest() {

    @Test fun savedSessionOpensHome_balanceBannersSearch() {
        assertEquals("home", vm.currentScreen)
        awaitText("$12.30") // the stand-in's starting balance, ৳1500 at ৳122 a dollar
        awaitText("Numbers from ৳30") // banners from the site settings
        compose.onNodeWithContentDescription("Banner 2").performClick()
        assertEquals(1, vm.activeBannerIndex)
        compose.onNodeWithContentDescription("Next banner").performClick()
        assertEquals(0, vm.activeBannerIndex)
        compose.onNodeWithContentDescription("Previous banner").performClick()
        assertEquals(1, vm.activeBannerIndex)
        idle(4) // the carousel's timer
        assertEquals(0, vm.activeBannerIndex)
        type("Search…", "tele")
        awaitText("Telegram")
        awaitText("1 results")
        type("tele", "japan")
        awaitText("Japan")
        assertFalse(shows("Telegram"))
    }

    @Test fun statisticsSheet_chipsAndARowOrders() {
        await { vm.services.isNotEmpty() } // the sheet shows the first service's prices
        tap("Statistics")
        awaitText("Order →")
        tap("7 days")
        await { vm.statsPeriod == "7d" }
        tap("Cheapest")
        await { vm.statsSortBy == "price" && vm.filteredStatsRows.zipWithNext().all { (a, b) -> a.price <= b.price } }
        awaitText("Order →")
        tap("Order →")
        await { !vm.showStatsSheet && vm.showBuyConfirmDialog && vm.currentScreen == "sms-cty" }
    }

    @Test fun liveSupportListsChannels_aTapOpensItsUrl() {
        awaitText("Numbers from ৳30")
        compose.onNodeWithContentDescription("Live support").performClick()
        awaitText("Need help? We're here.")
        assertTrue(shows("Hotline"))
        tap("E-mail")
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
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { vm.currentScreen == "profile" }
        tap("Push notifications")
        awaitText("Push notifications: Codes only")
        idle(3)
        await { !shows("Push notifications: Codes only") }
    }
}
