package com.example.a44sim.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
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
class ShopRule(private val own: ShopServer? = null, private val signIn: Boolean = true) : ExternalResource() {
    lateinit var server: ShopServer
    val name = "u" + System.nanoTime()

    override fun before() {
        server = own?.also { it.start(); System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl) } ?: TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("session", 0).edit().clear().commit()
        // The platform's view-model factory is a static singleton holding the first test's Application
        // (and so its preferences); on a device there is one Application, here each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Coil.setImageLoader(ImageLoader.Builder(app).okHttpClient(
            OkHttpClient.Builder().addInterceptor { throw IOException("no images in tests") }.build()).build())
        if (signIn) runBlocking {
            val repo = repo()
            repo.register(name, "$name@example.com", "password1").getOrThrow()
            repo.verifyOtp("$name@example.com", state { accounts.values.first { it.username == name }.verifyCode!! }).getOrThrow()
        }
    }

    override fun after() { own?.stop() }

    /** The app's repository, signed in as this account: for setting up state the job under test starts from. */
    fun repo() = AppRepository(RuntimeEnvironment.getApplication())

    fun <T> state(block: ShopServer.() -> T): T = synchronized(server) { server.block() }

    val account get() = state { accounts.values.first { it.username == name } }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Lets the main looper's clock run on (the view model's delays) while answers arrive in real time, until [cond] holds. */
fun AppRule.await(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (runCatching(cond).getOrDefault(false)) return
        if (System.currentTimeMillis() > end) {
            dump()
            error("Timed out waiting for $what on ${vm.currentScreen}")
        }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
}

fun AppRule.has(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
fun AppRule.shows(text: String) = has(hasText(text, substring = true))
fun AppRule.awaitText(text: String) = await("\"$text\"") { shows(text) }
/** Clicks the node showing exactly [text], or else the one whose text contains it. */
fun AppRule.tap(text: String) {
    awaitText(text)
    val exact = has(hasText(text))
    onNodeWithText(text, substring = !exact).apply { runCatching { performScrollTo() } }.performClick()
}
/** Scrolls the lazy list that holds [text] until it shows. */
fun AppRule.scrollTo(text: String, inListOf: String) =
    onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(inListOf, substring = true))).performScrollToNode(hasText(text, substring = true))
/** Types into the text field labelled (or hinted) [label], replacing what it holds. */
fun AppRule.type(label: String, text: String) {
    await("field $label") { has(hasSetTextAction() and hasText(label, substring = true)) }
    onNode(hasSetTextAction() and hasText(label, substring = true)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
}
val AppRule.clipboard: String
    get() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
val AppRule.toast: String? get() = vm.toastMessage

/** Opens the catalogue's SMS service [label] from the Numbers tab. */
fun AppRule.openService(label: String) { tap("Numbers"); tap(label) }
/** Vertical position of the first node showing [text]. */
fun AppRule.top(text: String) = onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

/** A tall phone screen, so that the short catalogue lists fit. */
const val PHONE = "w411dp-h891dp"

/** Lets [seconds] of the app's clock pass, with the network answering as it goes. */
fun AppRule.idle(seconds: Int) = repeat(seconds * 2) { waitForIdle(); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

/** The in-app browser's WebView, if one shows. */
fun AppRule.webView(): WebView? {
    fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
    return activity.window.decorView.find()
}

/** Opens the wallet through the balance chip of a screen's header. */
fun AppRule.openWallet() {
    tap("Numbers")
    tap(vm.formattedBalance())
    awaitText("Transactions")
}

fun AppRule.dump() = println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
