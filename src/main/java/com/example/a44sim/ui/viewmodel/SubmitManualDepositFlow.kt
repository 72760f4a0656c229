package com.example.a44sim.ui.viewmodel

import com.example.a44sim.data.model.AppPaymentMethod

/**
 * Body of the coroutine launched by [AppViewModel.submitManualDeposit]: submits the deposit, then resets the form
 * and reloads deposit history and wallet.
 */
suspend fun AppViewModel.submitManualDepositFlow(
    method: AppPaymentMethod,
    amountVal: Double,
    allFieldValues: Map<String, String>,
) {
    val result = repository.createManualDeposit(
        amount = amountVal,
        method = method.id,
        details = allFieldValues
    )
    // This is reset before the result is checked, so the form unlocks after both success and
    // failure.
    isDepositSubmitting = false
    result.onSuccess {
        depositSuccessMessage =
            if (isBangla) "ডিপোজিট সফলভাবে জমা হয়েছে! কিছুক্ষণের মধ্যে ব্যালেন্সে যোগ হবে।"
            else "Deposit request submitted! It will be reviewed and credited shortly."
        // The inputs are cleared only on success, so a failed submission keeps what was entered
        // for a retry.
        depositCustomAmount = ""
        manualSenderNumber = ""
        manualTrxId = ""
        manualFieldValues.clear()
        loadDepositHistory()
        loadWallet()
    }
    result.onFailure { e ->
        showToast(e.message ?: "Failed to submit deposit")
    }
}
