package com.example.a44sim.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.ImageLoader
import com.example.a44sim.MainActivity
import com.example.a44sim.TestServer
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.data.repository.AppRepository
import com.example.a44sim.stubs.ShopServer
import com.example.a44sim.ui.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration

/**
 * Runs before MainActivity starts (rule order 0): points the app at the stand-in ([own], or the shared
 * one), keeps images off the network, and signs up a fresh account whose session the app then finds.
 */
class ShopRule(private val own: ShopServer? = null) : ExternalResource() {
    lateinit var server: ShopServer
    val name = "u" + System.nanoTime()

    override fun before() {
        server = own?.also { it.start(); System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl) } ?: TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        Coil.setImageLoader(ImageLoader.Builder(app).okHttpClient(
            OkHttpClient.Builder().addInterceptor { throw IOException("no images in tests") }.build()).build())
        runBlocking {
            val repo = AppRepository(app)
            repo.register(name, "$name@example.com", "password1").getOrThrow()
            repo.verifyOtp("$name@example.com", state { accounts.values.first { it.username == name }.verifyCode!! }).getOrThrow()
        }
    }

    override fun after() { own?.stop() }

    fun <T> state(block: ShopServer.() -> T): T = synchronized(server) { server.block() }

    val account get() = state { accounts.values.first { it.username == name } }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Lets the main looper's clock run on (the view model's delays) while answers arrive in real time, until [cond] holds. */
fun AppRule.await(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (cond()) return
        if (System.currentTimeMillis() > end) {
            onRoot(useUnmergedTree = false).printToLog("ShopUi")
            error("Timed out waiting for $what on ${vm.currentScreen}")
        }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }
}

fun AppRule.has(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
fun AppRule.shows(text: String) = has(hasText(text, substring = true))
fun AppRule.awaitText(text: String) = await("\"$text\"") { shows(text) }
fun AppRule.tap(text: String) { awaitText(text); onNodeWithText(text, substring = true).performClick() }
/** Vertical position of the first node showing [text]. */
fun AppRule.top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

/** A tall phone screen, so that the short catalogue lists fit. */
const val PHONE = "w411dp-h891dp"
