package com.example.a44sim.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** Jobs 1 (saved session), 8, 13, 25 and 26, signed in. */
class HomeUiTest : UiTest(signedIn = true) {

    @Test fun savedSessionOpensHome_balanceBannersSearch() {
        assertEquals("home", vm.currentScreen)
        waitFor("$12.30") // the stand-in's starting balance, ৳1500 at ৳122 a dollar
        waitFor("Numbers from ৳30") // banners from the site settings
        compose.onNodeWithContentDescription("Banner 2").performClick()
        assertEquals(1, vm.activeBannerIndex)
        compose.onNodeWithContentDescription("Next banner").performClick()
        assertEquals(0, vm.activeBannerIndex)
        compose.onNodeWithContentDescription("Previous banner").performClick()
        assertEquals(1, vm.activeBannerIndex)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // the carousel's timer
        assertEquals(0, vm.activeBannerIndex)
        compose.onNode(hasSetTextAction()).performTextInput("tele")
        waitFor("Telegram")
        waitFor("1 results")
        compose.onNode(hasSetTextAction()).performTextReplacement("japan")
        waitFor("Japan")
        assertFalse(shows("Telegram"))
    }

    @Test fun statisticsSheet_chipsAndARowOrders() {
        waitUntil { vm.services.isNotEmpty() } // the sheet shows the first service's prices
        click("Statistics")
        waitFor("Order →", substring = true)
        click("7 days")
        waitUntil { vm.statsPeriod == "7d" }
        click("Cheapest")
        waitUntil { vm.statsSortBy == "price" && vm.filteredStatsRows.zipWithNext().all { (a, b) -> a.price <= b.price } }
        waitFor("Order →", substring = true)
        click("Order →")
        waitUntil { !vm.showStatsSheet && vm.showBuyConfirmDialog && vm.currentScreen == "sms-cty" }
    }

    @Test fun liveSupportListsChannels_aTapOpensItsUrl() {
        waitFor("Numbers from ৳30")
        compose.onNodeWithContentDescription("Live support").performClick()
        waitFor("Need help? We're here.")
        assertTrue(shows("Hotline"))
        click("E-mail")
        assertEquals("mailto:help@shop.invalid", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        assertFalse(vm.showLiveSupportDialog)
    }

    @Test fun bottomBarTabs_systemBack_toast() {
        click("Numbers")
        assertEquals("sms-svc", vm.currentScreen)
        click("eSIM")
        assertEquals("esim-cty", vm.currentScreen)
        click("Orders")
        assertEquals("history", vm.currentScreen)
        click("Home")
        click("Virtual numbers for SMS")
        assertEquals("sms-svc", vm.currentScreen)
        click("Profile")
        click("Change password")
        assertEquals("password", vm.currentScreen)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitUntil { vm.currentScreen == "profile" }
        click("Push notifications")
        waitFor("Push notifications: Codes only")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { !shows("Push notifications: Codes only") }
    }
}
