/*
 * Checks that a quick top-up button, once the terms are accepted, creates a gateway deposit of
 * that amount and opens its pay page. Closing the browser leaves the deposit pending. A server of
 * its own keeps this deposit the only one, which single() relies on.
 */
package com.example.a44sim.ui

import com.example.a44sim.stubs.ShopServer
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 23: a quick top-up amount starts a gateway deposit of that amount. */
class QuickTopupTest : UiTest(own = ShopServer()) {

    @Test fun topUp() {
        openWallet()
        tap("I accept the deposit terms and refund policy")
        tap("৳250")
        awaitText("Checkout")
        val d = shop.state { deposits.values.single() }
        assertEquals(listOf(250.0, "bdt"), listOf(d.amount, d.method))
        assertEquals(shop.server.baseUrl + "pay/" + d.id, shadowOf(webView()!!).lastLoadedUrl)
        compose.onNodeWithContentDescription("Cancel").performClick()
        awaitText("Quick top-up")
        awaitText("PENDING")
    }
}
