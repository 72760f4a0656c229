package com.example.a44sim.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.a44sim.MainActivity
import com.example.a44sim.ui.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * UI tests through MainActivity against the stand-in (ShopRule). With [signedIn], a new verified
 * account's session is saved before the activity starts, so the app opens on home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
abstract class UiTest(signedIn: Boolean) {
    @get:Rule(order = 0) val shop = ShopRule(signIn = signedIn)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    val server get() = shop.server
    val user get() = shop.name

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

    val repo get() = shop.repo()

    /** A new account on the stand-in, verified with its mailed code unless [verify] is false; returns the username. */
    fun signUp(verify: Boolean = true, keepSession: Boolean = true): String = runBlocking {
        val name = "u" + System.nanoTime()
        val repo = repo
        repo.register(name, "$name@example.com", PASSWORD).getOrThrow()
        if (verify) repo.verifyOtp("$name@example.com", mailedCode(name)).getOrThrow()
        if (!keepSession) repo.sessionManager.clearSession()
        name
    }

    /** The last code the stand-in "mailed" to the account (it prints it; tests read its state). */
    fun mailedCode(name: String): String =
        shop.state { accounts.values.first { it.username == name }.let { it.verifyCode ?: it.resetCode }!! }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /** The last clickable node showing [text] (a button rather than a tab or title of the same name). */
    fun click(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().also {
            runCatching { it.performScrollTo() } // a user scrolls to what is below the fold
            it.performClick()
            compose.waitForIdle()
        }

    fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    fun clearFields() = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indices.forEach {
        compose.onAllNodes(hasSetTextAction())[it].performTextClearance()
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    companion object {
        const val PASSWORD = "password1"
    }
}
