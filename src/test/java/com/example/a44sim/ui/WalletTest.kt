package com.example.a44sim.ui

import androidx.compose.ui.test.onAllNodesWithText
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

/** Job 19: the wallet: balance, counters, transactions and deposit history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class WalletTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun balanceCountersTransactionsDeposits() {
        runBlocking {
            val repo = shop.repo()
            repo.buyEsim("JP-500MB-1D").getOrThrow()
            repo.buySmsNumber("indonesia", "Indonesia", "ID", "telegram", "Telegram", "TE", "any", null, null).getOrThrow()
            repo.createManualDeposit(200.0, "bkash", mapOf("sender" to "01711111111", "trxId" to "TX1")).getOrThrow()
        }
        app.openWallet()
        // ৳1500 − ৳90 − ৳45 = ৳1365 at ৳122 a dollar.
        app.awaitText("$11.19")
        // One number and one eSIM: both counters read 1.
        assertTrue(app.shows("Numbers used") && app.shows("eSIMs bought"))
        assertEquals(2, app.onAllNodesWithText("1").fetchSemanticsNodes().size)
        app.awaitText("eSIM · Japan 500MB 1 day")
        assertTrue(app.shows("Telegram number · Indonesia") && app.shows("Starting balance"))
        assertTrue(app.shows("−$0.74") && app.shows("+$12.30"))
        app.awaitText("bKash")
        assertTrue(app.shows("PENDING") && app.shows("$1.64"))
    }
}
