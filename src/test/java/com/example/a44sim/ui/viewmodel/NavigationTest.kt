/*
 * Checks AppViewModel's screen stack. go pushes a screen, swap replaces the top one, navigateTab
 * clears the stack, and back pops it and falls back to home when it is empty. The start screen
 * depends on the session: auth with no session, home with a saved session or in guest mode.
 */
package com.example.a44sim.ui.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationTest : VmTest() {

    @Test
    fun goPushesAndBackPops() {
        // No session exists, so the stack starts from auth.
        val vm = newVm()
        vm.go("sms-svc")
        vm.go("sms-cty")
        assertTrue(vm.canGoBack())
        vm.back()
        assertEquals("sms-svc", vm.currentScreen)
        vm.back()
        // Popping both pushed screens returns to the start screen.
        assertEquals("auth", vm.currentScreen)
        assertFalse(vm.canGoBack())
        // With an empty stack back lands on home.
        vm.back()
        assertEquals("home", vm.currentScreen)
    }

    @Test
    fun swapReplacesWithoutPushing() {
        val vm = newVm()
        vm.go("esim-cty")
        // The replaced screen leaves no entry of its own, so one back returns to auth.
        vm.swap("esim-pkg")
        assertEquals("esim-pkg", vm.currentScreen)
        vm.back()
        assertEquals("auth", vm.currentScreen)
    }

    @Test
    fun navigateTabClearsTheStack() {
        val vm = newVm()
        vm.go("sms-svc")
        vm.go("sms-cty")
        vm.navigateTab("wallet")
        assertEquals("wallet", vm.currentScreen)
        // The tab screen has nothing beneath it.
        assertFalse(vm.canGoBack())
        vm.back()
        assertEquals("home", vm.currentScreen)
    }

    @Test
    fun startScreenWithoutSessionIsAuth() {
        assertEquals("auth", newVm().currentScreen)
    }

    @Test
    fun startScreenWithSavedSessionIsHome() {
        // signUp stores the session, so the next view model starts signed in.
        val email = signUp()
        val vm = newVm()
        assertEquals("home", vm.currentScreen)
        // The user record loads asynchronously after the start screen is chosen.
        waitUntil { vm.currentUser != null }
        assertEquals(email, vm.currentUser!!.email)
    }

    @Test
    fun startScreenInGuestModeIsHomeWithCatalogue() {
        repo.sessionManager.isGuestMode = true
        val vm = newVm()
        assertEquals("home", vm.currentScreen)
        waitUntil { vm.services.isNotEmpty() && vm.esimDestinations.isNotEmpty() }
        assertNull(vm.currentUser)
    }
}
