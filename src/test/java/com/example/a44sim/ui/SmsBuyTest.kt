package com.example.a44sim.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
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

/** Job 11: buy a number: the confirm dialog with its operator choice, the balance check, the active number, its code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SmsBuyTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun buyWaitForTheCodeAndCopy() {
        app.openService("Telegram")
        // The balance drops to ৳10 on the server; the app follows it and refuses the purchase itself.
        shop.state { shop.account.balance = 10.0 }
        app.awaitText("$0.08")
        app.tap("United Kingdom")
        app.tap("Buy number")
        app.await("balance toast") { app.toast?.contains("Insufficient balance") == true }
        assertEquals("sms-cty", app.vm.currentScreen)
        app.tap("Cancel")

        shop.state { shop.account.balance = 1500.0 }
        app.awaitText("$12.30")
        app.tap("United Kingdom")
        // The cheapest operator comes chosen; picking another changes the price.
        app.awaitText("EE · $0.48")
        assertTrue(app.shows("You pay") && app.shows("Balance"))
        app.tap("Vodafone")
        app.awaitText("$0.53")
        app.tap("Buy number")
        app.awaitText("Your number is ready")
        val sms = app.vm.activeSms!!
        assertTrue(sms.number.startsWith("+44") && app.shows(sms.number))
        assertEquals("vodafone", shop.state { orders.values.last().operator.operator })
        assertTrue(app.shows("Waiting for SMS code"))
        // The stand-in delivers the code; the app's polling brings it in.
        app.await("code") { app.vm.activeSms?.otp != null }
        val code = app.vm.activeSms!!.otp!!
        app.awaitText(code)
        assertEquals(code, shop.state { orders.values.last().smsCode })
        app.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertEquals(sms.number, app.clipboard)
        app.onAllNodesWithContentDescription("Copy")[1].performClick()
        assertEquals(code, app.clipboard)
        assertFalse(app.shows("Waiting for SMS code"))
    }
}
