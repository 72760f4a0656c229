package com.example.a44sim.ui

import kotlinx.coroutines.runBlocking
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

/** Job 18: My eSIMs: the list, opening a card, copying its activation code, a refund. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class MyEsimsTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun expandCopyAndRefund() {
        runBlocking { listOf("TR-1GB-7D", "JP-500MB-1D").forEach { shop.repo().buyEsim(it).getOrThrow() } }
        val (tr, jp) = shop.state { esimOrders.values.map { it.activationCode } }
        app.tap("eSIM")
        app.tap("My eSIMs →")
        app.awaitText("Turkey 1GB 7 days")
        // The newest card comes open.
        app.awaitText(jp)
        assertFalse(app.shows(tr))
        app.tap("Turkey 1GB 7 days")
        app.awaitText(tr)
        app.await("Japan closed") { !app.shows(jp) }
        app.tap(tr)
        assertEquals(tr, app.clipboard)
        app.tap("Request refund")
        app.awaitText("Cancel & Refund eSIM?")
        app.tap("Cancel & refund")
        app.awaitText("REFUNDED")
        assertEquals(1410.0, shop.account.balance, 1e-9)
        assertEquals("REFUNDED", shop.state { esimOrders.values.first().status })
    }
}
