package com.example.a44sim.ui

import androidx.compose.ui.test.onAllNodesWithText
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

/** Job 16: a destination's packages: select one, see its price. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class EsimPackagesTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun selectAPackageAndSeeItsPrice() {
        app.tap("eSIM")
        app.tap("Turkey")
        app.awaitText("Choose a data plan")
        app.awaitText("5 GB")
        assertTrue(app.shows("/ 7 days") && app.shows("/ 30 days"))
        // The second package comes selected: its price (৳650) shows in its row and as the total.
        assertEquals(2, count("\$5.33"))
        assertEquals(1, count("\$1.48"))
        app.tap("1 GB")
        app.await("total") { count("\$1.48") == 2 }
        assertEquals(1, count("\$5.33"))
        assertEquals(0, app.vm.selectedPackageIndex)
        app.tap("Buy eSIM")
        app.await("pay") { app.vm.currentScreen == "esim-pay" }
        app.awaitText("7 days")
    }
}
