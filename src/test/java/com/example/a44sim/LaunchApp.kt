/*
 * Launches MainActivity under Robolectric against the in-process ShopServer, with no signed-in
 * session, and saves the first rendered screen to target/screenshot.png. The main looper is run
 * for a while before the decor view is drawn into a bitmap, so the first answers from the server
 * can show up on the screen.
 */
package com.example.a44sim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.a44sim.ui.ShopRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: the stand-in in-process, MainActivity launched on it under Robolectric, and the first
 * screen written to target/screenshot.png. Run: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class LaunchApp {
    @get:Rule val shop = ShopRule(signIn = false)

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each of the ten rounds sleeps for 100ms of real time and then advances the main looper
        // by 100ms. This gives network calls on other threads time to answer and their posted
        // results time to run before the capture.
        repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val root = activity.window.decorView
        // The bitmap takes the decor view's size, set by the qualifier w400dp-h800dp at hdpi.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: target/screenshot.png (stand-in at ${shop.server.baseUrl})")
    }
}
