package com.example.a44sim.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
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
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.time.Duration

const val PASSWORD = "password1"

/**
 * Runs before MainActivity starts (rule order 0): points the app at the stand-in ([own], or the shared
 * one), keeps images off the network, and signs up a fresh account whose session the app then finds,
 * with [funds] taka given by [fund] (a new account has ৳0).
 */
class ShopRule(private val own: ShopServer? = null, private val signIn: Boolean = true, private val funds: Double = 0.0) : ExternalResource() {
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
        if (signIn) { signUp(name); fund(funds) }
    }

    override fun after() { own?.stop() }

    /** The app's repository, signed in as this account: for setting up state the job under test starts from. */
    fun repo() = AppRepository(RuntimeEnvironment.getApplication())

    fun <T> state(block: ShopServer.() -> T): T = synchronized(server) { server.block() }

    val account get() = state { accounts.values.first { it.username == name } }

    /** Gives this account [bdt] taka in the stand-in's state: new accounts start at ৳0, and only tests add money. */
    fun fund(bdt: Double) = state { account.balance += bdt }

    /** A new account on the stand-in, verified with its mailed code unless [verify] is false; returns the username. */
    fun signUp(name: String = "u" + System.nanoTime(), verify: Boolean = true, keepSession: Boolean = true): String = runBlocking {
        val repo = repo()
        repo.register(name, "$name@example.com", PASSWORD).getOrThrow()
        if (verify) repo.verifyOtp("$name@example.com", mailedCode(name)).getOrThrow()
        if (!keepSession) repo.sessionManager.clearSession()
        name
    }

    /** The last code the stand-in "mailed" to the account (it prints it; tests read its state). */
    fun mailedCode(name: String): String =
        state { accounts.values.first { it.username == name }.let { it.verifyCode ?: it.resetCode }!! }
}

/**
 * UI tests through MainActivity against the stand-in (ShopRule), on a tall phone screen so that the
 * short catalogue lists fit. With [signedIn], a new verified account's session is saved before the
 * activity starts, so the app opens on home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class UiTest(signedIn: Boolean = true, own: ShopServer? = null, funds: Double = 0.0) {
    @get:Rule(order = 0) val shop = ShopRule(own, signedIn, funds)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    val repo get() = shop.repo()

    private var scenario: ActivityScenario<MainActivity>? = null

    val vm: AppViewModel
        get() {
            var model: AppViewModel? = null
            (scenario ?: compose.activityRule.scenario).onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            return model!!
        }

    /** Closes the activity and starts a new one: a new view model on the same saved preferences. */
    fun restart() {
        (scenario ?: compose.activityRule.scenario).close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** Lets [seconds] of the app's clock pass, with the network answering as it goes. */
    fun idle(seconds: Int) = repeat(seconds * 2) { tick() }

    private fun tick() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle()
    }

    /** Lets the main looper's clock run on (the view model's delays) while answers arrive in real time, until [cond] holds. */
    fun await(what: String = "a condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        compose.waitForIdle()
        while (!runCatching(cond).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what on ${vm.currentScreen}" }
            tick()
        }
    }

    fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    fun shows(text: String) = has(hasText(text, substring = true))
    fun awaitText(text: String) = await("\"$text\"") { shows(text) }

    /**
     * Clicks the last node showing exactly [text], or else the last whose text contains it; a clickable one
     * first (a button rather than a tab or title of the same name). A user scrolls to what is below the fold.
     */
    fun tap(text: String) {
        awaitText(text)
        val m = listOf(hasText(text), hasText(text, substring = true)).flatMap { listOf(it and hasClickAction(), it) }.first(::has)
        compose.onAllNodes(m).onLast().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled, hinted or holding [label] (exactly, or else in part), replacing what it holds. */
    fun type(label: String, text: String) {
        val field = listOf(hasText(label), hasText(label, substring = true)).map { hasSetTextAction() and it }
        await("field $label") { has(field[1]) }
        compose.onNode(field.first(::has)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    /** Scrolls the lazy list that holds [text] until it shows. */
    fun scrollTo(text: String, inListOf: String) =
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(inListOf, substring = true))).performScrollToNode(hasText(text, substring = true))

    /** Vertical position of the first node showing [text]. */
    fun top(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    val clipboard: String
        get() = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    val toast: String? get() = vm.toastMessage

    /** The in-app browser's WebView, if one shows. */
    fun webView(): WebView? {
        fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
        return compose.activity.window.decorView.find()
    }

    /** Opens the catalogue's SMS service [label] from the Numbers tab. */
    fun openService(label: String) { tap("Numbers"); tap(label) }

    /** Opens the wallet through the balance chip of a screen's header. */
    fun openWallet() {
        tap("Numbers")
        tap(vm.formattedBalance())
        awaitText("Transactions")
    }
}
