package com.example.a44sim.ui

import com.example.a44sim.stubs.ShopServer
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.a44sim.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 12: cancel an active number (refunded), finish one whose code came, and see both in history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SmsCancelFinishTest {
    // A stand-in of its own whose SMS provider is slow, so the number can be cancelled before any code comes.
    @get:Rule(order = 0) val shop = ShopRule(ShopServer(smsDelayMillis = 3_600_000))
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun buy() {
        app.openService("Telegram")
        app.tap("United Kingdom")
        app.tap("Buy number")
        app.awaitText("Your number is ready")
    }

    @Test fun cancelThenFinishThenHistory() {
        buy()
        assertEquals(1442.0, shop.account.balance, 1e-9)
        app.tap("Cancel & refund")
        app.await("history") { app.vm.currentScreen == "history" }
        app.awaitText("CANCELLED")
        assertEquals(1500.0, shop.account.balance, 1e-9)

        buy()
        // The SMS provider's message reaches the stand-in.
        shop.state { orders.values.last().apply { smsCode = "424242"; smsText = "Your code is 424242"; status = "DELIVERED" } }
        app.awaitText("424242")
        app.tap("Finish order")
        app.await("history") { app.vm.currentScreen == "history" }
        app.awaitText("DELIVERED")
        assertTrue(app.shows("CANCELLED"))
        assertEquals(1442.0, shop.account.balance, 1e-9)
    }
}
