/*
 * UI tests through UiTest's tap, type and await helpers with a signed-in session. They cover
 * changing the password and signing out, order history tabs with the detail view and masking, and
 * profile settings surviving a restart.
 */
package com.example.a44sim.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 6, 7, 14 and 24, signed in. */
class AccountUiTest : UiTest() {

    @Test fun changePasswordThenSignOut() {
        tap("Profile")
        tap("Change password")
        type("Current password", PASSWORD); type("New password", "changed12"); type("Confirm new password", "changed12")
        tap("Change password")
        awaitText("Password changed")
        assertEquals("profile", vm.currentScreen)
        // The new password is checked against the server with a direct repository login.
        assertTrue(runBlocking { repo.login(shop.name, "changed12") }.isSuccess)
        tap("Sign out")
        await { vm.currentScreen == "auth" }
        awaitText("Continue as guest")
        assertFalse(vm.sessionManager.isLoggedIn())
    }

    @Test fun historyTabsDetailAndMasking() {
        shop.fund(100.0)
        // The number is bought and cancelled through the repository before the UI opens, so
        // history holds exactly one cancelled order.
        val number = runBlocking {
            val bought = repo.buySmsNumber("united-kingdom", "United Kingdom", "GB", "telegram", "Telegram", "telegram", "vodafone", null, null).getOrThrow()
            repo.cancelOrder(bought.active.orderId).getOrThrow()
            bought.active.number
        }
        tap("Orders")
        awaitText(number)
        assertTrue(shows("CANCELLED"))
        tap("Delivered")
        awaitText("No numbers found")
        tap("Cancelled")
        awaitText(number)
        tap(number)
        awaitText("Order ID")
        tap("Hide numbers")
        tap("Hide services")
        tap("Close")
        await { vm.selectedHistoryItem == null }
        assertFalse(shows(number))
        // Once hidden, only the number's first four characters show, and the service name appears
        // masked.
        assertTrue(shows(number.take(4)) && shows("T•••••••"))
    }

    @Test fun profileTogglesKeptAcrossRestart_defaultCountryPicker() {
        tap("Profile")
        tap("Language & Currency")
        awaitText("ভাষা ও মুদ্রা")
        tap("অ্যাপিয়ারেন্স")
        assertFalse(vm.isDarkTheme)
        tap("Default country")
        awaitText("Select Default Country")
        tap("Germany")
        assertEquals("Germany", vm.userDefaultCountry)
        // After restart, the language, theme and default country are expected to have been kept.
        restart()
        assertTrue(vm.isBangla)
        assertFalse(vm.isDarkTheme)
        assertEquals("Germany", vm.userDefaultCountry)
    }
}
