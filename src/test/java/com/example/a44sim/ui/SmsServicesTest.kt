package com.example.a44sim.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.example.a44sim.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 9: the services list, its search and its sort. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SmsServicesTest {
    @get:Rule(order = 0) val shop = ShopRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun listSearchAndSort() {
        app.tap("Numbers")
        app.awaitText("Select service")
        app.awaitText("Google")
        // Popular first: most numbers available.
        assertTrue(app.top("Telegram") < app.top("WhatsApp") && app.top("WhatsApp") < app.top("Google"))
        app.tap("Price")
        app.await("price order") { app.top("Google") < app.top("Telegram") && app.top("Telegram") < app.top("WhatsApp") }
        app.onNode(hasSetTextAction()).performTextInput("whats")
        app.await("search") { !app.shows("Telegram") }
        assertTrue(app.shows("WhatsApp"))
        assertFalse(app.shows("Google"))
        app.tap("WhatsApp")
        app.await("countries") { app.vm.currentScreen == "sms-cty" && app.vm.selectedSmsService?.name == "WhatsApp" }
    }
}
