package com.example.a44sim.ui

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

/** Job 22: a manual deposit: the method's fields from the settings, validation, submit, pending in history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DepositManualTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun fieldsValidationSubmit() {
        app.openWallet()
        app.tap("Manual transfer")
        app.awaitText("Send Money to: 01700000001")
        assertTrue(app.shows("Sender number *") && app.shows("Transaction ID *"))
        app.tap("Nagad")
        app.awaitText("Note")
        assertFalse(app.shows("Sender number"))
        app.tap("bKash")
        app.type("Amount (BDT)", "50")
        app.tap("Submit deposit")
        app.await("minimum toast") { app.toast?.contains("minimum deposit is ৳100") == true }
        app.type("Amount (BDT)", "300")
        app.tap("Submit deposit")
        app.await("field toast") { app.toast?.contains("Sender number") == true }
        app.type("Sender number", "01711111111")
        app.type("Transaction ID", "8N7A6B5C")
        app.tap("I accept the deposit terms and refund policy")
        app.tap("Submit deposit")
        app.awaitText("Deposit request submitted")
        val d = shop.state { deposits.values.last() }
        assertEquals(listOf(300.0, "bkash", "8N7A6B5C", "pending"), listOf(d.amount, d.method, d.reference, d.status))
        app.awaitText("PENDING")
        assertTrue(app.shows("\$2.46"))
    }
}
