/*
 * Refunds one owned eSIM, updating myEsims and then reloading the eSIM list, user data and wallet.
 * An item with a server id goes through refundEsim and is marked refunded locally only on success.
 * An item without an id is removed from the list and no server call is made.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.MyEsim

/**
 * Body of the coroutine launched by [AppViewModel.refundMyEsim].
 */
suspend fun AppViewModel.refundMyEsimFlow(item: MyEsim, idx: Int) {
    if (item.id.isNotEmpty()) {
        val r = repository.refundEsim(item.id)
        r.onSuccess {
            showToast(if (isBangla) "eSIM \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09b0\u09bf\u09ab\u09be\u09a8\u09cd\u09a1 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7" else "eSIM refunded to balance")
            // The index is checked against the current list size and item id, so a stale idx never
            // overwrites a different eSIM.
            if (idx >= 0 && idx < myEsims.size && myEsims[idx].id == item.id) {
                myEsims[idx] = item.copy(
                    status = "Refunded",
                    isAvailableToUse = false,
                    isRefunded = true,
                    qrCodeUrl = null,
                    activationCode = null,
                    refundable = false
                )
            }
            // The local copy above shows at once, and these reloads then fetch the lists and
            // balances again.
            loadMyEsims()
            refreshUserData()
            loadWallet()
        }
        r.onFailure { e -> showToast(e.message ?: "Refund failed") }
    } else {
        myEsims.removeAt(idx)
        showToast(if (isBangla) "eSIM \u09ac\u09cd\u09af\u09be\u09b2\u09c7\u09a8\u09cd\u09b8\u09c7 \u09ab\u09c7\u09b0\u09a4 \u09a6\u09c7\u0993\u09df\u09be \u09b9\u09df\u09c7\u099b\u09c7" else "eSIM refunded to balance")
        refreshUserData()
        loadWallet()
    }
}
