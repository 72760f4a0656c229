/*
 * Ends the active SMS number by stopping its timers and clearing selections, then shows refreshed
 * history.
 */
package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.ActiveSms

/**
 * Body of the coroutine launched by [AppViewModel.finishActiveNumber].
 */
suspend fun AppViewModel.finishActiveNumberFlow(active: ActiveSms) {
    // The finishOrder result is not checked, so the cleanup below runs whatever it returns.
    if (active.orderId.isNotEmpty()) repository.finishOrder(active.orderId)
    countdownJob?.cancel()
    pollingJob?.cancel()
    activeSms = null
    selectedSmsCountry = null
    selectedSmsService = null
    loadHistory()
    navigateTab("history")
}
