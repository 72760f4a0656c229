/*
 * Walks the manual deposit form from method choice to a pending history entry. Each method's
 * fields come from the site settings, so switching methods swaps the required inputs. Validation
 * is checked in order, the minimum first and then the missing sender number, before a valid submit
 * is read back from the server's deposits.
 */
package com.example.a44sim.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 22: a manual deposit: the method's fields from the settings, validation, submit, pending in history. */
class DepositManualTest : UiTest() {

    @Test fun fieldsValidationSubmit() {
        openWallet()
        tap("Manual transfer")
        awaitText("Send Money to: 01700000001")
        assertTrue(shows("Sender number *") && shows("Transaction ID *"))
        tap("Nagad")
        awaitText("Note")
        // The second method's settings ask for no sender number, so that field is gone.
        assertFalse(shows("Sender number"))
        tap("bKash")
        type("Amount (BDT)", "50")
        tap("Submit deposit")
        await("minimum toast") { toast?.contains("minimum deposit is ৳100") == true }
        type("Amount (BDT)", "300")
        tap("Submit deposit")
        await("field toast") { toast?.contains("Sender number") == true }
        type("Sender number", "01711111111")
        type("Transaction ID", "8N7A6B5C")
        tap("I accept the deposit terms and refund policy")
        tap("Submit deposit")
        awaitText("Deposit request submitted")
        val d = shop.state { deposits.values.last() }
        assertEquals(listOf(300.0, "bkash", "8N7A6B5C", "pending"), listOf(d.amount, d.method, d.reference, d.status))
        awaitText("PENDING")
        // Amounts are in taka and shown in dollars at ৳122 a dollar: 300 / 122 = 2.459, shown as
        // $2.46.
        assertTrue(shows("\$2.46"))
    }
}
