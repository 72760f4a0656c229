/*
 * Checks that theme, language and currency choices outlive the view model that made them, and how
 * formatPrice and formatPriceBdt turn amounts into dollars or taka at the session's rate. Each new
 * view model reads the kept choices, so the order of toggles across instances matters.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.util.AppStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferencesTest : VmTest() {

    @Test
    fun themeToggleIsKeptAcrossViewModels() {
        val vm = newVm()
        // A fresh view model starts dark.
        assertTrue(vm.isDarkTheme)
        vm.toggleTheme()
        assertFalse(vm.isDarkTheme)
        // A second view model reads the kept choice.
        assertFalse(newVm().isDarkTheme)
    }

    @Test
    fun languageAndCurrencySwitchTogetherAndAreKept() {
        val vm = newVm()
        assertFalse(vm.isBangla)
        assertEquals("USD", vm.currentCurrency)
        // One toggle switches both language and currency.
        vm.toggleLanguageAndCurrency()
        assertTrue(vm.isBangla)
        assertEquals("BDT", vm.currentCurrency)
        // t() looks up AppStrings with the current language flag.
        assertEquals(AppStrings.get("nav.home", true), vm.t("nav.home"))
        val next = newVm()
        assertTrue(next.isBangla)
        assertEquals("BDT", next.currentCurrency)
        next.toggleLanguageAndCurrency()
        assertEquals("USD", newVm().currentCurrency)
    }

    @Test
    fun formatPriceShowsDollarsOrTakaAtTheSessionRate() {
        val vm = newVm()
        waitUntil { vm.banners.isNotEmpty() } // settings saved the stand-in's rate
        // This replaces the rate saved from the server's settings with a known one.
        vm.sessionManager.saveUsdRate(120.0)
        assertEquals("$1.50", vm.formatPrice(1.5))
        vm.toggleLanguageAndCurrency()
        // 1.5 dollars at 120 taka a dollar is 180 taka.
        assertEquals("৳180", vm.formatPrice(1.5))
    }

    @Test
    fun formatPriceBdtRoundsTakaOrConvertsWithAFloor() {
        val vm = newVm()
        waitUntil { vm.banners.isNotEmpty() }
        vm.sessionManager.saveUsdRate(120.0)
        // 300 taka at 120 taka a dollar is $2.50.
        assertEquals("$2.50", vm.formatPriceBdt(300.0))
        // 0.4/120 ≈ 0.0033 dollars, which is raised to the one-cent floor.
        assertEquals("$0.01", vm.formatPriceBdt(0.4))
        vm.toggleLanguageAndCurrency()
        // Taka amounts are rounded to whole taka, so 249.6 shows as ৳250.
        assertEquals("৳250", vm.formatPriceBdt(249.6))
    }
}
