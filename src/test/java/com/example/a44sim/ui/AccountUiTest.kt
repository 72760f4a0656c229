package com.example.a44sim.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 6, 7, 14 and 24, signed in. */
class AccountUiTest : UiTest(signedIn = true) {

    @Test fun changePasswordThenSignOut() {
        click("Profile")
        click("Change password")
        type("Current password", PASSWORD); type("New password", "changed12"); type("Confirm new password", "changed12")
        click("Change password")
        waitFor("Password changed")
        assertEquals("profile", vm.currentScreen)
        assertTrue(runBlocking { repo.login(user, "changed12") }.isSuccess)
        click("Sign out")
        waitUntil { vm.currentScreen == "auth" }
        waitFor("Continue as guest")
        assertFalse(vm.sessionManager.isLoggedIn())
    }

    @Test fun historyTabsDetailAndMasking() {
        val number = runBlocking {
            val bought = repo.buySmsNumber("united-kingdom", "United Kingdom", "GB", "telegram", "Telegram", "telegram", "vodafone", null, null).getOrThrow()
            repo.cancelOrder(bought.active.orderId).getOrThrow()
            bought.active.number
        }
        click("Orders")
        waitFor(number)
        assertTrue(shows("CANCELLED"))
        click("Delivered")
        waitFor("No numbers found")
        click("Cancelled")
        waitFor(number)
        click(number)
        waitFor("Order ID")
        click("Hide numbers")
        click("Hide services")
        click("Close")
        waitUntil { vm.selectedHistoryItem == null }
        assertFalse(shows(number))
        assertTrue(shows(number.take(4), substring = true) && shows("T•••••••", substring = true))
    }

    @Test fun profileTogglesKeptAcrossRestart_defaultCountryPicker() {
        click("Profile")
        click("Language & Currency")
        waitFor("ভাষা ও মুদ্রা")
        click("অ্যাপিয়ারেন্স")
        assertFalse(vm.isDarkTheme)
        click("Default country")
        waitFor("Select Default Country")
        click("Germany")
        assertEquals("Germany", vm.userDefaultCountry)
        restart()
        assertTrue(vm.isBangla)
        assertFalse(vm.isDarkTheme)
        assertEquals("Germany", vm.userDefaultCountry)
    }
}
