package com.example.a44sim.ui

import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 19: the wallet: balance, counters, transactions and deposit history. */
class WalletTest : UiTest(funds = 1500.0) {

    @Test fun balanceCountersTransactionsDeposits() {
        runBlocking {
            repo.buyEsim("JP-500MB-1D").getOrThrow()
            repo.buySmsNumber("indonesia", "Indonesia", "ID", "telegram", "Telegram", "TE", "any", null, null).getOrThrow()
            repo.createManualDeposit(200.0, "bkash", mapOf("sender" to "01711111111", "trxId" to "TX1")).getOrThrow()
        }
        openWallet()
        // ৳1500 (given by the test) − ৳90 − ৳45 = ৳1365 at ৳122 a dollar.
        awaitText("$11.19")
        // One number and one eSIM: both counters read 1.
        assertTrue(shows("Numbers used") && shows("eSIMs bought"))
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
        awaitText("eSIM · Japan 500MB 1 day")
        assertTrue(shows("Telegram number · Indonesia") && shows("−$0.74"))
        awaitText("bKash")
        assertTrue(shows("PENDING") && shows("$1.64"))
    }
}
