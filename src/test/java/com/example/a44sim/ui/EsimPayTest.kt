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

/** Job 17: pay for an eSIM, then the done screen's activation code; the balance check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class EsimPayTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun payThenDone() {
        app.tap("eSIM")
        // Global costs ৳1900, more than the ৳1500 balance.
        app.tap("120 countries")
        app.tap("Buy eSIM")
        app.tap("Confirm & buy")
        app.await("balance toast") { app.toast?.contains("Insufficient balance") == true }
        assertEquals("esim-pay", app.vm.currentScreen)

        app.tap("eSIM")
        app.tap("Turkey")
        app.tap("1 GB")
        app.tap("Buy eSIM")
        app.awaitText("Confirm your purchase")
        assertTrue(app.shows("Turkey") && app.shows("1 GB") && app.shows("7 days") && app.shows("$1.48") && app.shows("$12.30"))
        app.tap("Confirm & buy")
        app.awaitText("Your eSIM is ready")
        val code = shop.state { esimOrders.values.last().activationCode }
        assertEquals(1320.0, shop.account.balance, 1e-9)
        app.tap(code)
        assertEquals(code, app.clipboard)
        app.tap("My eSIMs")
        app.await("my eSIMs") { app.vm.currentScreen == "my-esims" }
        app.awaitText("Turkey 1GB 7 days")
    }
}

/** Job 17: a guest who tries to pay is sent to sign in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class EsimGuestPayTest {
    @get:Rule(order = 0) val shop = ShopRule(signIn = false)
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun guestIsAskedToSignIn() {
        app.tap("Continue as guest")
        app.tap("eSIM")
        app.tap("Turkey")
        app.tap("Buy eSIM")
        app.tap("Confirm & buy")
        app.await("sign in") { app.vm.currentScreen == "auth" }
    }
}
