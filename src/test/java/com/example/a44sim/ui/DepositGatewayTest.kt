package com.example.a44sim.ui

import com.example.a44sim.stubs.ShopServer
import org.robolectric.Shadows.shadowOf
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

/** Jobs 20 and 21: a deposit through the BDT gateway or the crypto one, each with its checks, browser and polling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DepositGatewayTest {
    // Its own stand-in, so that the deposits here are the only ones.
    @get:Rule(order = 0) val shop = ShopRule(ShopServer())
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /** Pays [amountLabel] by [method] after failing the [tooLittle] minimum and the terms check; returns the deposit. */
    private fun pay(method: String, field: String, tooLittle: String, amountLabel: String, title: String): String {
        app.openWallet()
        app.tap(method)
        app.type(field, tooLittle)
        app.tap("Pay now")
        app.await("minimum toast") { app.toast?.contains("minimum deposit") == true }
        app.tap(amountLabel)
        app.tap("Pay now")
        app.await("terms toast") { app.toast?.contains("accept the terms") == true }
        app.tap("I accept the deposit terms and refund policy")
        app.tap("Pay now")
        app.awaitText(title)
        val id = shop.state { deposits.keys.last() }
        assertEquals(shop.server.baseUrl + "pay/" + id, shadowOf(app.webView()!!).lastLoadedUrl)
        // Unpaid, the deposit stays pending while the app polls, and after "I've paid" too.
        assertTrue(app.shows("Waiting for payment"))
        app.idle(12)
        app.tap("I've paid")
        app.idle(3)
        assertTrue(app.shows(title) && app.vm.depositSuccessMessage == null)
        assertEquals("pending", shop.state { deposits[id]!!.status })
        return id
    }

    private fun paidAndCredited(id: String, balance: String) {
        // The gateway reports the payment (a test stands in for it); the polling sees it.
        shop.state { deposits[id]!!.status = "approved" }
        app.awaitText("Payment Successful")
        assertTrue(app.webView() == null)
        app.awaitText(balance)
    }

    @Test fun bdtGateway() {
        val id = pay("BDT gateway", "Amount (BDT)", "50", "৳500", "Checkout")
        assertEquals(500.0, shop.state { deposits[id]!!.amount }, 1e-9)
        paidAndCredited(id, "$16.39")
    }

    @Test fun cryptoGateway() {
        val id = pay("Crypto", "Amount (USD)", "0.5", "\$5.00", "Crypto Checkout")
        assertEquals(610.0, shop.state { deposits[id]!!.amount }, 1e-9)
        paidAndCredited(id, "$17.30")
    }
}
