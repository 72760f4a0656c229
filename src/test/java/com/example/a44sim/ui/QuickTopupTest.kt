package com.example.a44sim.ui

import com.example.a44sim.stubs.ShopServer
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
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

/** Job 23: a quick top-up amount starts a gateway deposit of that amount. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class QuickTopupTest {
    @get:Rule(order = 0) val shop = ShopRule(ShopServer())
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun topUp() {
        app.openWallet()
        app.tap("I accept the deposit terms and refund policy")
        app.tap("৳250")
        app.awaitText("Checkout")
        val d = shop.state { deposits.values.single() }
        assertEquals(listOf(250.0, "bdt"), listOf(d.amount, d.method))
        assertEquals(shop.server.baseUrl + "pay/" + d.id, shadowOf(app.webView()!!).lastLoadedUrl)
        app.onNodeWithContentDescription("Cancel").performClick()
        app.awaitText("Quick top-up")
        app.awaitText("PENDING")
    }
}
