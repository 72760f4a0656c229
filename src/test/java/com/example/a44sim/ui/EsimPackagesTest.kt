package com.example.a44sim.ui

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 16: a destination's packages: select one, see its price. */
class EsimPackagesTest : UiTest() {

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun selectAPackageAndSeeItsPrice() {
        tap("eSIM")
        tap("Turkey")
        awaitText("Choose a data plan")
        awaitText("5 GB")
        assertTrue(shows("/ 7 days") && shows("/ 30 days"))
        // The second package comes selected: its price (৳650) shows in its row and as the total.
        assertEquals(2, count("\$5.33"))
        assertEquals(1, count("\$1.48"))
        tap("1 GB")
        await("total") { count("\$1.48") == 2 }
        assertEquals(1, count("\$5.33"))
        assertEquals(0, vm.selectedPackageIndex)
        tap("Buy eSIM")
        await("pay") { vm.currentScreen == "esim-pay" }
        awaitText("7 days")
    }
}
