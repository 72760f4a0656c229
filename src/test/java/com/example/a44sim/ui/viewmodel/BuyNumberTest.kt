/*
 * Drives AppViewModel through the number purchase flow against the test server: a guest is sent to
 * sign in, a too-small balance is refused before any request, a paid order gets its code by
 * polling, and a cancelled order is refunded. Each test builds a view model with newVm or
 * signedInVm and picks a service and a country to open the confirm dialog. It then checks the view
 * model's state together with the server's order records, which are read under the server's lock.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.stubs.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BuyNumberTest : VmTest() {

    /** Picks Telegram in Indonesia (the cheapest offer: 45 taka) and opens the confirm dialog. */
    private fun pickTelegramIndonesia(vm: AppViewModel) {
        vm.pickSmsService(vm.services.first { it.name == "Telegram" })
        // Countries load asynchronously after a service is picked, so picking a country has to
        // wait for the list.
        waitUntil { vm.smsCountries.isNotEmpty() }
        vm.pickSmsCountry(vm.smsCountries.first { it.name == "Indonesia" })
        assertTrue(vm.showBuyConfirmDialog)
    }

    /**
     * handle() routes every request inside synchronized(this), so holding the same lock keeps a
     * request thread from changing the orders map while it is counted.
     */
    private fun ordersOfUser() = synchronized(server) { server.orders.values.count { it.userId == repo.sessionManager.userId } }

    @Test
    fun signedOutPickGoesToSignIn() {
        // Guest mode is set before the view model is built, so it starts without a user and any
        // purchase attempt is redirected.
        repo.sessionManager.isGuestMode = true
        val vm = newVm()
        waitUntil { vm.services.isNotEmpty() }
        vm.pickSmsService(vm.services.first())
        waitUntil { vm.smsCountries.isNotEmpty() }
        vm.pickSmsCountry(vm.smsCountries.first())
        assertEquals("Please sign in to order a number", vm.toastMessage)
        assertEquals("auth", vm.currentScreen)
        assertFalse(vm.showBuyConfirmDialog)
    }

    @Test
    fun balanceIsCheckedBeforeAnyRequest() {
        val vm = signedInVm()
        pickTelegramIndonesia(vm)
        // A price one dollar above the balance makes the local check fail, so no request should be
        // sent.
        vm.confirmBuySmsNumber("any", vm.balance + 1.0)
        assertEquals("Insufficient balance for this number", vm.toastMessage)
        assertFalse(vm.isBuyingNumber)
        // Gives a request that was wrongly sent a second of looper time to reach the server; a
        // count of zero orders shows that none arrived.
        runFor(1_000)
        assertEquals(0, ordersOfUser())
        assertEquals(startUsd, vm.balance, 0.0)
    }

    @Test
    fun purchaseSetsBalanceAndTheCodeArrivesByPolling() {
        val vm = signedInVm()
        pickTelegramIndonesia(vm)
        vm.confirmBuySmsNumber("any", null)
        waitUntil { vm.activeSms != null }
        assertEquals("sms-active", vm.currentScreen)
        // The server takes the 45-taka price from the funded 1500 taka, and the view model shows
        // the rest in dollars rounded to cents.
        assertEquals(round2((START_BDT - 45.0) / server.settings.usdRate), vm.balance, 0.0)
        assertEquals(null, vm.activeSms!!.otp)
        // The default server delivers a code 4 s after the order, and only when the order is read,
        // so this waits on the view model's polling.
        waitUntil { vm.activeSms?.otp != null }
        // The expected code is whatever settle() generated into the server's own order.
        val order = synchronized(server) { server.orders.values.first { it.userId == repo.sessionManager.userId } }
        assertEquals(order.smsCode, vm.activeSms!!.otp)
    }

    @Test
    fun cancelRefundsAndOpensTheHistoryTab() {
        // A stand-in whose codes come late, so that the order can still be cancelled.
        useServer(ShopServer(smsDelayMillis = 600_000).also { it.start() })
        try {
            val vm = signedInVm()
            pickTelegramIndonesia(vm)
            vm.confirmBuySmsNumber("any", null)
            waitUntil { vm.activeSms != null }
            assertTrue(vm.balance < startUsd)
            runFor(1_000) // lets the purchase's own account refresh land first
            vm.cancelActiveNumber()
            waitUntil { vm.activeSms == null }
            // The refund is the 45-taka price in dollars. At 122 taka a dollar, for example,
            // 45/122 ≈ 0.369 shows as $0.37.
            assertEquals("Cancelled · \$0.37 refunded", vm.toastMessage)
            assertEquals("history", vm.currentScreen)
            // The balance only returns to its start once the refund has been credited and the
            // account reloaded.
            waitUntil { vm.historyList.isNotEmpty() && vm.balance == startUsd }
            vm.historyFilter = "Cancelled"
            assertEquals(1, vm.filteredHistory.size)
            vm.historyFilter = "Delivered"
            assertTrue(vm.filteredHistory.isEmpty())
        } finally {
            // server now refers to the slow server set by useServer, so this stops that one.
            server.stop()
        }
    }
}
