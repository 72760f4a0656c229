package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.ActiveSms
import java.util.Locale

/**
 * Body of the coroutine launched by [AppViewModel.cancelActiveNumber]: refund, timers, and tab navigation.
 */
suspend fun AppViewModel.cancelActiveNumberFlow(active: ActiveSms) {
    // An empty orderId means there is no server order, so the refund is applied to the local
    // balance only.
    if (active.orderId.isNotEmpty()) {
        val r = repository.cancelOrder(active.orderId)
        if (r.isSuccess) {
            balance = repository.roundUsd(balance + active.price)
            showToast("Cancelled · ${String.format(Locale.US, "\$%.2f", active.price)} refunded")
            refreshUserData()
        }
        // A failed cancel leaves the balance, timers, active number and selections as they are,
        // so the still-live order can be watched, retried or finished.
        r.exceptionOrNull()?.let { showToast(it.message ?: "Failed to cancel"); return }
    } else {
        balance = repository.roundUsd(balance + active.price)
        showToast("Cancelled · ${String.format(Locale.US, "\$%.2f", active.price)} refunded")
    }
    countdownJob?.cancel()
    pollingJob?.cancel()
    activeSms = null
    selectedSmsCountry = null
    selectedSmsService = null
    loadHistory()
    navigateTab("history")
}
