package com.example.a44sim.ui

import com.example.a44sim.stubs.ShopServer
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL

/**
 * Jobs 20 and 21: a deposit through the BDT gateway or the crypto one, each with its checks, browser and polling;
 * a BDT one cancelled on its pay page.
 * Its own stand-in, so that the deposits here are the only ones; ৳1500 to start, so the credited balance is one no button shows.
 */
class DepositGatewayTest : UiTest(own = ShopServer(), funds = 1500.0) {

    /** Pays [amountLabel] by [method] after failing the [tooLittle] minimum and the terms check; returns the deposit. */
    private fun pay(method: String, field: String, tooLittle: String, amountLabel: String, title: String): String {
        openWallet()
        tap(method)
        type(field, tooLittle)
        tap("Pay now")
        await("minimum toast") { toast?.contains("minimum deposit") == true }
        tap(amountLabel)
        tap("Pay now")
        await("terms toast") { toast?.contains("accept the terms") == true }
        tap("I accept the deposit terms and refund policy")
        tap("Pay now")
        awaitText(title)
        val id = shop.state { deposits.keys.last() }
        assertEquals(shop.server.baseUrl + "pay/" + id, shadowOf(webView()!!).lastLoadedUrl)
        // Unpaid, the deposit stays pending while the app polls, and after "I've paid" too.
        assertTrue(shows("Waiting for payment"))
        idle(12)
        tap("I've paid")
        idle(3)
        assertTrue(shows(title) && vm.depositSuccessMessage == null)
        assertEquals("pending", shop.state { deposits[id]!!.status })
        return id
    }

    private fun paidAndCredited(id: String, balance: String) {
        // The gateway reports the payment (a test stands in for it); the polling sees it.
        shop.state { deposits[id]!!.status = "approved" }
        awaitText("Payment Successful")
        assertTrue(webView() == null)
        awaitText(balance)
    }

    @Test fun bdtGateway() {
        val id = pay("BDT gateway", "Amount (BDT)", "50", "৳500", "Checkout")
        assertEquals(500.0, shop.state { deposits[id]!!.amount }, 1e-9)
        paidAndCredited(id, "$16.39")
    }

    @Test fun bdtGatewayCancelledOnThePayPage() {
        val id = pay("BDT gateway", "Amount (BDT)", "50", "৳500", "Checkout")
        // The pay page's "Cancel payment", followed as the browser would: the stand-in's page after it returns to the app.
        val cancel = shop.server.baseUrl + Regex("href=\"/([^\"]+)\">Cancel payment").find(URL(shop.server.baseUrl + "pay/$id").readText())!!.groupValues[1]
        assertTrue(URL(cancel).readText().contains("Payment cancelled"))
        webView()!!.let { web -> compose.runOnUiThread { shadowOf(web).webViewClient.onPageStarted(web, cancel, null) } }
        await("rejected toast") { toast == "Payment was cancelled or rejected." }
        assertTrue(webView() == null)
        assertEquals("rejected", shop.state { deposits[id]!!.status })
    }

    @Test fun cryptoGateway() {
        val id = pay("Crypto", "Amount (USD)", "0.5", "\$5.00", "Crypto Checkout")
        assertEquals(610.0, shop.state { deposits[id]!!.amount }, 1e-9)
        paidAndCredited(id, "$17.30")
    }
}
