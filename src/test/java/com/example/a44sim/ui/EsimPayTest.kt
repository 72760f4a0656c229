package com.example.a44sim.ui

import androidx.compose.ui.test.hasContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 17: pay for an eSIM, then the done screen's activation code; the balance check. */
class EsimPayTest : UiTest(funds = 1500.0) {

    @Test fun payThenDone() {
        tap("eSIM")
        // Global costs ৳1900, more than the ৳1500 balance.
        tap("120 countries")
        tap("Buy eSIM")
        tap("Confirm & buy")
        await("balance toast") { toast?.contains("Insufficient balance") == true }
        assertEquals("esim-pay", vm.currentScreen)

        tap("eSIM")
        tap("Turkey")
        tap("1 GB")
        tap("Buy eSIM")
        awaitText("Confirm your purchase")
        assertTrue(shows("Turkey") && shows("1 GB") && shows("7 days") && shows("$1.48") && shows("$12.30"))
        tap("Confirm & buy")
        awaitText("Your eSIM is ready")
        val code = shop.state { esimOrders.values.last().activationCode }
        // The order's QR code (served by the stand-in) above the code, then the setup guide.
        assertTrue(vm.latestPurchasedEsim!!.qrCodeUrl!!.startsWith(shop.server.baseUrl))
        val qr = compose.onNode(hasContentDescription("QR code")).fetchSemanticsNode().boundsInRoot.top
        assertTrue(qr < top(code) && shows("Setup Guide"))
        assertEquals(1320.0, shop.account.balance, 1e-9)
        tap(code)
        assertEquals(code, clipboard)
        tap("My eSIMs")
        await("my eSIMs") { vm.currentScreen == "my-esims" }
        awaitText("Turkey 1GB 7 days")
    }
}

/** Job 17: a guest who tries to pay is sent to sign in. */
class EsimGuestPayTest : UiTest(signedIn = false) {

    @Test fun guestIsAskedToSignIn() {
        tap("Continue as guest")
        tap("eSIM")
        tap("Turkey")
        tap("Buy eSIM")
        tap("Confirm & buy")
        await("sign in") { vm.currentScreen == "auth" }
    }
}
