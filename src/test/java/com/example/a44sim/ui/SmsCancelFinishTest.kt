package com.example.a44sim.ui

import com.example.a44sim.stubs.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Job 12: cancel an active number (refunded), finish one whose code came, and see both in history.
 * A stand-in of its own whose SMS provider is slow, so the number can be cancelled before any code comes.
 */
class SmsCancelFinishTest : UiTest(own = ShopServer(smsDelayMillis = 3_600_000), funds = 1500.0) {

    private fun buy() {
        openService("Telegram")
        tap("United Kingdom")
        tap("Buy number")
        awaitText("Your number is ready")
    }

    @Test fun cancelThenFinishThenHistory() {
        buy()
        assertEquals(1442.0, shop.account.balance, 1e-9)
        tap("Cancel & refund")
        await("history") { vm.currentScreen == "history" }
        awaitText("CANCELLED")
        assertEquals(1500.0, shop.account.balance, 1e-9)

        buy()
        // The SMS provider's message reaches the stand-in.
        shop.state { orders.values.last().apply { smsCode = "424242"; smsText = "Your code is 424242"; status = "DELIVERED" } }
        awaitText("424242")
        // The stand-in refuses to cancel once the code has come: the number stays, to be finished.
        tap("Cancel & refund")
        await("the refusal") { toast?.contains("can no longer be cancelled") == true }
        idle(2)
        assertTrue(vm.currentScreen != "history" && vm.activeSms != null && shows("424242"))
        tap("Finish order")
        await("history") { vm.currentScreen == "history" }
        awaitText("DELIVERED")
        assertTrue(shows("CANCELLED"))
        assertEquals(1442.0, shop.account.balance, 1e-9)
    }
}
