package com.example.a44sim.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.a44sim.data.api.SessionManager
import com.example.a44sim.data.repository.AppRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ---------- Services ----------
    private val sessionManager: SessionManager
    private val repository: AppRepository

    private val minDepositUsd: Double

    // ---------- Deposit ----------
    private var depositPollingJob: Job? = null

    /**
     * Checks run in this order: sign-in, amount, then terms. The first check that fails shows a
     * toast and returns.
     */
    fun initiateBdtDeposit() {
        if (!sessionManager.isLoggedIn()) {
            showToast(
                if (isBangla()) "টপ আপ করতে সাইন ইন করুন" else "Please sign in to add funds"
            )
            go("auth")
            return
        }
        val amt = getDepositCustomAmount().toDoubleOrNull()
        // toInt truncates, so a minimum of 499.9 would be shown as ৳499.
        if (amt == null || amt < getMinDepositBdt()) {
            showToast(
                if (isBangla())
                    "সর্বনিম্ন ডিপোজিট ৳${getMinDepositBdt().toInt()}"
                else "The minimum deposit is ৳${getMinDepositBdt().toInt()}"
            )
            return
        }
        if (!getDepositAcceptedPolicy()) {
            showToast(
                if (isBangla()) "শর্তাবলী গ্রহণ করুন" else "Please accept the terms to continue"
            )
            return
        }
        // Every result path below clears this flag again, on success, on a missing URL and on
        // failure.
        setDepositSubmitting(true)
        viewModelScope.launch {
            repository.createBdtDeposit(amt)
                .onSuccess { response ->
                    setDepositSubmitting(false)
                    val url = response.url
                    val depId = response.depositId
                    if (!url.isNullOrBlank()) {
                        setInAppBrowserTitle(
                            if (isBangla()) "পেস্টেশন চেকআউট" else "PayStation Checkout"
                        )
                        setInAppBrowserUrl(url)
                        // The id is stored even when null or blank, but polling only starts for a
                        // non-blank id.
                        setActiveDepositId(depId)
                        if (!depId.isNullOrBlank()) startBdtDepositPolling(depId)
                    } else {
                        // A success response without a URL is treated as an error. The server's
                        // message is shown when one is present.
                        showToast(response.error ?: "Could not open payment gateway")
                    }
                }
                .onFailure { err ->
                    setDepositSubmitting(false)
                    showToast(err.message ?: "Could not initiate payment")
                }
        }
    }

    fun initiateCryptoDeposit() {
        if (!sessionManager.isLoggedIn()) {
            showToast(
                if (isBangla()) "টপ আপ করতে সাইন ইন করুন" else "Please sign in to add funds"
            )
            go("auth")
            return
        }

        // Get the amount from the deposit section
        val amt = getDepositCustomAmount().toDoubleOrNull()
        // The same custom-amount input is compared against a USD minimum here. The message prints
        // the Double as is, so 10.0 shows as "$10.0".
        if (amt == null || amt < minDepositUsd) {
            showToast(
                if (isBangla()) {
                    "সর্বনিম্ন ডিপোজিট $${minDepositUsd}"
                } else {
                    "The minimum deposit is $${minDepositUsd}"
                }
            )
            return
        }
        if (!getDepositAcceptedPolicy()) {
            showToast(
                if (isBangla()) {
                    "শর্তাবলী গ্রহণ করুন"
                } else {
                    "Please accept the terms to continue"
                }
            )
            return
        }

        setDepositSubmitting(true)
        viewModelScope.launch {
            repository.createCryptoDeposit(amt)
                .onSuccess { response ->
                    setDepositSubmitting(false)
                    val url = response.url
                    val depId = response.depositId

                    if (!url.isNullOrBlank()) {
                        setInAppBrowserTitle(
                            if (isBangla()) "ক্রিপ্টো পেমেন্ট (Cryptomus)" else "Cryptomus Crypto Checkout"
                        )
                        setInAppBrowserUrl(url)
                        setActiveDepositId(depId)

                        // Start polling the deposit status
                        if (!depId.isNullOrBlank()) {
                            startCryptoDepositPolling(depId)
                        }
                    } else {
                        showToast(response.error ?: "Could not open crypto gateway")
                    }
                }
                .onFailure { err ->
                    setDepositSubmitting(false)
                    showToast(err.message ?: "Could not initiate crypto payment")
                }
        }
    }

    fun submitManualDeposit() {
        if (!sessionManager.isLoggedIn()) {
            showToast(
                if (isBangla()) "টপ আপ করতে সাইন ইন করুন" else "Please sign in to add funds"
            )
            go("auth")
            return
        }
        val m = getCurrentManualMethod()
        if (m == null) {
            showToast("Payment methods are unavailable. Please try again shortly.")
            return
        }
        // The stricter of the two minimums wins. For example, a global ৳500 and a method minimum
        // of ৳1000 give ৳1000.
        val minAmt = maxOf(getMinDepositBdt(), m.minAmount)
        val amt = getDepositCustomAmount().toDoubleOrNull()
        if (amt == null || amt < minAmt) {
            showToast(
                if (isBangla())
                    "সর্বনিম্ন ডিপোজিট ৳${minAmt.toInt()}"
                else "The minimum deposit is ৳${minAmt.toInt()}"
            )
            return
        }

        // Build the payload: dynamic fields from the method, or the legacy pair.
        val payload = mutableMapOf<String, String>()
        if (m.fields.isNotEmpty()) {
            for (f in m.fields) {
                val v = getManualFieldValue(f.key).trim()
                // Values are trimmed first. A blank required field stops the submit, and a blank
                // optional field is left out of the payload.
                if (f.required && v.isBlank()) {
                    showToast(
                        if (isBangla()) "${f.label} পূরণ করুন" else "Please enter ${f.label}"
                    )
                    return
                }
                if (v.isNotBlank()) payload[f.key] = v
            }
        } else {
            // Legacy: sender number and transaction ID.
            if (getManualSenderNumber().isBlank()) {
                showToast(
                    if (isBangla()) "আপনার প্রেরক নম্বর লিখুন" else "Please enter your sender number"
                )
                return
            }
            if (getManualTrxId().isBlank()) {
                showToast(
                    if (isBangla()) "ট্রানজ্যাকশন আইডি (TrxID) লিখুন" else "Please enter the Transaction ID (TrxID)"
                )
                return
            }
            payload["sender_number"] = getManualSenderNumber().trim()
            payload["transaction_id"] = getManualTrxId().trim()
        }

        // Here the terms check comes after field validation, so field errors are shown first.
        if (!getDepositAcceptedPolicy()) {
            showToast(
                if (isBangla()) "শর্তাবলী গ্রহণ করুন" else "Please accept the terms to continue"
            )
            return
        }

        setDepositSubmitting(true)
        viewModelScope.launch {
            repository.submitManualDeposit(m.id, amt, payload)
                .onSuccess {
                    setDepositSubmitting(false)
                    // The form is cleared only on success, so a failed submit keeps what the user
                    // typed.
                    resetManualDepositForm()
                    showToast(
                        if (isBangla())
                            "আবেদন জমা হয়েছে — অনুমোদনের পর ব্যালেন্সে যোগ হবে"
                        else
                            "Request submitted — the balance will be added after approval"
                    )
                    loadDepositHistory()
                }
                .onFailure { err ->
                    setDepositSubmitting(false)
                    showToast(err.message ?: "Could not submit the request")
                }
        }
    }

    /**
     * Polls the deposit's status every 3.5 seconds for up to 60 attempts.
     * On status="credited" / "approved" → clears browser, reloads balance, shows confirmation.
     * On status="rejected" / "failed" → clears browser, shows cancellation toast.
     */
    fun startBdtDepositPolling(depositId: String) {
        // Only one poll may run at a time, so any earlier job is cancelled. The flag is set before
        // launch so the loop condition holds on its first test.
        depositPollingJob?.cancel()
        setDepositPolling(true)
        depositPollingJob = viewModelScope.launch {
            var attempts = 0
            // Each pass waits 3.5 s before checking, so the first check comes 3.5 s after start.
            // At most 60 checks run, about 210 s in all. The loop also ends early once
            // isDepositPolling() turns false.
            while (attempts < 60 && isDepositPolling()) {
                delay(3500L)
                attempts++
                val statusResult = repository.verifyDeposit(depositId)
                if (statusResult.isSuccess) {
                    // A failed verify call, or a null status read as "", matches no branch. It
                    // still uses up one attempt and the loop goes on.
                    val status = statusResult.getOrNull().orEmpty()
                    // Status matching ignores case, so "Credited" and "APPROVED" both count as
                    // success.
                    if (status.equals("credited", ignoreCase = true) || status.equals("approved", ignoreCase = true)) {
                        // ── Success: close the browser, reload balance, show confirmation ──
                        setDepositPolling(false)
                        setInAppBrowserUrl(null)
                        setDepositSuccessMessage(
                            if (isBangla()) {
                                "পেমেন্ট সফল হয়েছে! ব্যালেন্স যোগ করা হয়েছে।"
                            } else {
                                "Payment Successful! Your balance has been credited."
                            }
                        )
                        loadWallet()
                        loadDepositHistory()
                        return@launch
                    } else if (status.equals("rejected", ignoreCase = true) || status.equals("failed", ignoreCase = true)) {
                        // ── Rejected: close the browser, show cancellation ──
                        setDepositPolling(false)
                        setInAppBrowserUrl(null)
                        showToast(
                            if (isBangla()) "পেমেন্ট বাতিল হয়েছে।" else "Payment was cancelled or rejected."
                        )
                        loadDepositHistory()
                        return@launch
                    }
                }
            }
            // Reached on timeout or when polling is stopped from outside. Only the flag is cleared
            // here; the browser URL and the active deposit id are left as they were.
            setDepositPolling(false)
        }
    }

}
