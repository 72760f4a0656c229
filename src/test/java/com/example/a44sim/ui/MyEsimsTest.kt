package com.example.a44sim.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 18: My eSIMs: the list, opening a card, copying its activation code, a refund. */
class MyEsimsTest : UiTest() {

    @Test fun expandCopyAndRefund() {
        runBlocking { listOf("TR-1GB-7D", "JP-500MB-1D").forEach { repo.buyEsim(it).getOrThrow() } }
        val (tr, jp) = shop.state { esimOrders.values.map { it.activationCode } }
        tap("eSIM")
        tap("My eSIMs →")
        awaitText("Turkey 1GB 7 days")
        // The newest card comes open.
        awaitText(jp)
        assertFalse(shows(tr))
        tap("Turkey 1GB 7 days")
        awaitText(tr)
        await("Japan closed") { !shows(jp) }
        tap(tr)
        assertEquals(tr, clipboard)
        tap("Request refund")
        awaitText("Cancel & Refund eSIM?")
        tap("Cancel & refund")
        awaitText("REFUNDED")
        assertEquals(1410.0, shop.account.balance, 1e-9)
        assertEquals("REFUNDED", shop.state { esimOrders.values.first().status })
    }
}
