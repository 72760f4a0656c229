package com.example.a44sim.ui.viewmodel

import android.app.Application
import android.os.Looper
import com.example.a44sim.TestServer
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.data.repository.AppRepository
import com.example.a44sim.stubs.ShopServer
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared set-up of the view model tests: the stand-in server, the real repository, and a wait that
 * runs the main looper (where viewModelScope runs) while the repository's IO runs for real.
 */
@RunWith(RobolectricTestRunner::class)
abstract class VmTest {
    protected var server: ShopServer = TestServer.start()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val repo by lazy { AppRepository(app) }

    /** Points the app at another stand-in (e.g. one whose SMS codes come late). */
    protected fun useServer(other: ShopServer) {
        server = other
        System.setProperty(ApiClient.BASE_URL_PROPERTY, other.baseUrl)
    }

    protected fun newVm() = AppViewModel(app)

    @org.junit.After fun flushMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /** Advances the main looper's clock in 100 ms steps until [done] holds; fails after [timeoutMs] of real time. */
    protected fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [virtualMs] of its clock, letting real IO finish in between. */
    protected fun runFor(virtualMs: Long) {
        repeat((virtualMs / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Registers and verifies a new account through the repository, which saves the session. */
    protected fun signUp(): String = runBlocking {
        val name = "user${seq.incrementAndGet()}x${System.nanoTime() % 1_000_000}"
        val email = "$name@example.test"
        repo.register(name, email, "password1").getOrThrow()
        val code = synchronized(server) { server.accounts.values.first { it.email == email }.verifyCode!! }
        repo.verifyOtp(email, code).getOrThrow()
        email
    }

    /** Gives the account of [email] [bdt] taka in the stand-in's state: new accounts start at ৳0, and only tests add money. */
    protected fun fund(email: String, bdt: Double) = synchronized(server) { server.accounts.values.first { it.email == email }.balance += bdt }

    /** A signed-in view model, its account given [START_BDT], with its balance, catalogue and settings loaded. */
    protected fun signedInVm(): AppViewModel {
        fund(signUp(), START_BDT)
        return newVm().also { vm ->
            waitUntil { vm.balance > 0 && vm.services.isNotEmpty() && vm.esimDestinations.isNotEmpty() && vm.livePaymentMethods.isNotEmpty() }
        }
    }

    /** The balance [signedInVm] starts from, in USD at the stand-in's rate. */
    protected val startUsd: Double get() = round2(START_BDT / server.settings.usdRate)

    protected fun round2(v: Double) = Math.round(v * 100) / 100.0

    companion object {
        const val START_BDT = 1500.0
        private val seq = AtomicInteger()
    }
}
