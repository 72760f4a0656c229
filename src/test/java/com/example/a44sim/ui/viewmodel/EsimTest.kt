/*
 * Tests the eSIM flow of AppViewModel against the test server's catalogue. It covers which package
 * is preselected, the sign-in redirect for guests, a paid purchase with its activation code, and a
 * refund back to the wallet. pick() opens a destination and waits until its packages have loaded
 * before the tests act on them.
 */
package com.example.a44sim.ui.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EsimTest : VmTest() {

    private fun pick(vm: AppViewModel, name: String, packages: Int) {
        vm.pickEsimDestination(vm.esimDestinations.first { it.name == name })
        // Waiting for the expected count as well as the loading flag makes sure the list belongs
        // to this destination and not to the one before.
        waitUntil { !vm.isEsimPackagesLoading && vm.esimPackages.size == packages }
    }

    @Test
    fun secondPackageIsPreselectedWhenThereAreTwo() {
        repo.sessionManager.isGuestMode = true
        val vm = newVm()
        waitUntil { vm.esimDestinations.isNotEmpty() }
        pick(vm, "Europe", 2)
        assertEquals("esim-pkg", vm.currentScreen)
        // With two packages, the second one (index 1) is selected.
        assertEquals(1, vm.selectedPackageIndex)
        assertEquals(vm.esimPackages[1].realPrice, vm.getCurrentPackagePrice(), 0.0)
        vm.back()
        pick(vm, "Global", 1)
        // With one package, index 0 is selected.
        assertEquals(0, vm.selectedPackageIndex)
    }

    @Test
    fun payAsksGuestsToSignIn() {
        repo.sessionManager.isGuestMode = true
        val vm = newVm()
        waitUntil { vm.esimDestinations.isNotEmpty() }
        pick(vm, "Turkey", 2)
        vm.payEsim()
        assertEquals("Please sign in to purchase an eSIM", vm.toastMessage)
        assertEquals("auth", vm.currentScreen)
    }

    @Test
    fun payBuysTheSelectedPackageAndShowsItsCode() {
        val vm = signedInVm()
        pick(vm, "Turkey", 2)
        val price = vm.getCurrentPackagePrice()
        vm.payEsim()
        waitUntil { vm.currentScreen == "esim-done" }
        // The done screen leaves nothing to go back to.
        assertFalse(vm.canGoBack())
        // The second Turkey package is the one the server recorded.
        assertEquals("TR-5GB-30D", synchronized(server) { server.esimOrders.values.last { it.userId == repo.sessionManager.userId }.pkg.code })
        assertTrue(vm.latestPurchasedEsim!!.activationCode!!.startsWith("LPA:"))
        assertEquals(round2(startUsd - price), vm.balance, 0.0)
        waitUntil { vm.myEsims.size == 1 }
    }

    @Test
    fun refundMarksTheEsimAndCreditsTheWallet() {
        val vm = signedInVm()
        pick(vm, "Japan", 2)
        vm.payEsim()
        waitUntil { vm.myEsims.size == 1 && vm.balance < startUsd }
        assertTrue(vm.myEsims[0].refundable)
        // The existing comment covers this wait.
        runFor(1_000) // lets the purchase's own reloads land first
        vm.refundMyEsim(0)
        waitUntil { vm.myEsims[0].isRefunded }
        assertEquals("eSIM refunded to balance", vm.toastMessage)
        assertFalse(vm.myEsims[0].refundable)
        // The refund credits the package price back, so the balance returns to its start.
        waitUntil { vm.balance == startUsd }
    }
}
