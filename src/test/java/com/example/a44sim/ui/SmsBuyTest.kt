package com.example.a44sim.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 11: buy a number: the confirm dialog with its operator choice, the balance check, the active number, its code. */
class SmsBuyTest : UiTest() {

    @Test fun buyWaitForTheCodeAndCopy() {
        openService("Telegram")
        // The balance drops to ৳10 on the server; the app follows it and refuses the purchase itself.
        shop.state { shop.account.balance = 10.0 }
        awaitText("$0.08")
        tap("United Kingdom")
        tap("Buy number")
        await("balance toast") { toast?.contains("Insufficient balance") == true }
        assertEquals("sms-cty", vm.currentScreen)
        tap("Cancel")

        shop.state { shop.account.balance = 1500.0 }
        awaitText("$12.30")
        tap("United Kingdom")
        // The cheapest operator comes chosen; picking another changes the price.
        awaitText("EE · $0.48")
        assertTrue(shows("You pay") && shows("Balance"))
        tap("Vodafone")
        awaitText("$0.53")
        tap("Buy number")
        awaitText("Your number is ready")
        val sms = vm.activeSms!!
        assertTrue(sms.number.startsWith("+44") && shows(sms.number))
        assertEquals("vodafone", shop.state { orders.values.last().operator.operator })
        assertTrue(shows("Waiting for SMS code"))
        // The stand-in delivers the code; the app's polling brings it in.
        await("code") { vm.activeSms?.otp != null }
        val code = vm.activeSms!!.otp!!
        awaitText(code)
        assertEquals(code, shop.state { orders.values.last().smsCode })
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertEquals(sms.number, clipboard)
        compose.onAllNodesWithContentDescription("Copy")[1].performClick()
        assertEquals(code, clipboard)
        assertFalse(shows("Waiting for SMS code"))
    }

    @Test fun operatorsOutOfStockAndAnyOperator() {
        shop.state { shop.account.balance = 1500.0 }
        // Google · Bangladesh has nothing in stock: no buy button.
        openService("Google")
        awaitText("$12.30")
        tap("Bangladesh")
        await("out of stock") { has(hasText("Out of stock")) }
        assertFalse(shows("Buy number"))
        tap("Cancel")

        // WhatsApp · United Kingdom: O2 (৳110) has none, so Vodafone (৳120) comes chosen and O2 can't be picked.
        openService("WhatsApp")
        tap("United Kingdom")
        awaitText("O2 · Out of stock")
        tap("O2 · Out of stock")
        assertTrue(shows("Vodafone · $0.98") && !shows("$0.90"))
        // "Any operator" leaves the choice to the server at the moment of the order: O2 now has one.
        tap("Any operator · $0.98")
        shop.state { catalogue.services.first { it.product == "whatsapp" }.countries[0].operators.first { it.operator == "o2" }.qty = 1 }
        tap("Buy number")
        awaitText("Your number is ready")
        assertEquals("o2", shop.state { orders.values.last().operator.operator })
    }
}
