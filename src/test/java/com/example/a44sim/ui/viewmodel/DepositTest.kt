/*
 * Checks AppViewModel's deposit paths against the test server. These are the sign-in and amount
 * checks that run before the terms check, a manual deposit that is recorded as pending, and BDT
 * and crypto gateway deposits. A gateway deposit stays pending until the test marks it paid in the
 * server's state. The view model polls until then, and settle() credits the balance on the next
 * read.
 */
package com.example.a44sim.ui.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DepositTest : VmTest() {

    /**
     * The same lock as handle() guards the deposits map against a concurrent request.
     */
    private fun depositsOfUser() = synchronized(server) { server.deposits.values.filter { it.userId == repo.sessionManager.userId } }

    @Test
    fun signInIsCheckedFirst() {
        // Neither signUp nor guest mode is used here, so the view model has no session.
        val vm = newVm()
        vm.depositCustomAmount = "50"
        vm.initiateBdtDeposit()
        assertEquals("Please sign in to add funds", vm.toastMessage)
        assertEquals("auth", vm.currentScreen)
    }

    @Test
    fun amountIsCheckedBeforeTerms() {
        val vm = signedInVm()
        vm.depositCustomAmount = "50"
        vm.initiateBdtDeposit()
        // 50 taka is below the 100-taka minimum, so the amount error comes first even though the
        // terms are not yet accepted.
        assertEquals("The minimum deposit is ৳100", vm.toastMessage)
        vm.depositCustomAmount = "500"
        vm.initiateBdtDeposit()
        // A valid amount moves on to the terms, which are not accepted by default.
        assertEquals("Please accept the terms to continue", vm.toastMessage)
        runFor(500)
        // Neither refused attempt may have created a deposit on the server.
        assertTrue(depositsOfUser().isEmpty())
    }

    @Test
    fun manualDepositChecksRequiredFieldsBeforeTermsThenStaysPending() {
        val vm = signedInVm()
        vm.selectedManualChannel = "bkash"
        vm.depositCustomAmount = "500"
        vm.submitManualDeposit()
        // The first required field that is left empty is named by its label.
        assertEquals("Please enter Sender number", vm.toastMessage)
        vm.setManualFieldValue("sender", "01711111111")
        vm.setManualFieldValue("trxId", "8N7A6B5C")
        vm.submitManualDeposit()
        assertEquals("Please accept the terms to continue", vm.toastMessage)
        vm.depositAcceptedPolicy = true
        vm.submitManualDeposit()
        waitUntil { vm.depositSuccessMessage != null && vm.depositHistory.isNotEmpty() }
        assertEquals("pending", vm.depositHistory[0].status)
        // manualDeposit takes the reference from the field that is marked as the reference, here
        // the transaction id.
        assertEquals("8N7A6B5C", vm.depositHistory[0].reference)
        // The amount input is cleared after a successful submit.
        assertEquals("", vm.depositCustomAmount)
    }

    @Test
    fun bdtGatewayDepositStaysPendingUntilPaid() {
        val vm = signedInVm()
        vm.depositCustomAmount = "500"
        vm.depositAcceptedPolicy = true
        vm.initiateBdtDeposit()
        // The browser URL is the pay page the server returned for the new deposit.
        waitUntil { vm.inAppBrowserUrl != null }
        assertTrue(vm.isDepositPolling)
        runFor(12_000) // three polls of a deposit the gateway has not paid
        assertTrue(vm.isDepositPolling)
        assertNotNull(vm.inAppBrowserUrl)
        assertNull(vm.depositSuccessMessage)
        // settle() credits any deposit whose status is "approved" or "credited" once, on the next
        // verify or account read.
        synchronized(server) { server.deposits[vm.activeDepositId]!!.status = "credited" }
        waitUntil { !vm.isDepositPolling && vm.depositSuccessMessage != null }
        assertNull(vm.inAppBrowserUrl)
        // The balance includes the 500 taka once the credited deposit has been reloaded.
        waitUntil { vm.balance == round2((START_BDT + 500) / server.settings.usdRate) }
    }

    @Test
    fun cryptoGatewayDepositSucceedsOnceApproved() {
        val vm = signedInVm()
        vm.selectedDepositMethod = "crypto"
        // A crypto amount is in USD. The server converts it at its rate before checking the taka
        // minimum.
        vm.depositCustomAmount = "5"
        vm.depositAcceptedPolicy = true
        vm.initiateCryptoDeposit()
        waitUntil { vm.isDepositPolling && vm.activeDepositId != null }
        synchronized(server) { server.deposits[vm.activeDepositId]!!.status = "approved" }
        waitUntil { vm.depositSuccessMessage == "Crypto Payment Successful! Your balance has been credited." }
        assertNull(vm.inAppBrowserUrl)
        // The deposit history has been reloaded and shows the status the test set.
        assertTrue(vm.depositHistory.any { it.id == vm.activeDepositId && it.status == "approved" })
    }
}
