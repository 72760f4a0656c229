package com.example.a44sim.ui

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import javax.imageio.ImageIO

/** Job 18: My eSIMs: the list, opening a card, its QR code and manager links, copying its activation code, a refund. */
class MyEsimsTest : UiTest(funds = 1500.0) {

    /** Taps the link [text] and returns the URL the app opened. */
    private fun open(text: String): String { tap(text); return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString!! }

    @Test fun expandCopyAndRefund() {
        runBlocking { listOf("TR-1GB-7D", "JP-500MB-1D").forEach { repo.buyEsim(it).getOrThrow() } }
        val (tr, jp) = shop.state { esimOrders.values.map { it.activationCode } }
        val (page, iccid) = shop.state { esimOrders.values.last().let { "${baseUrl}esim/${it.pageKey}" to it.iccid } }
        tap("eSIM")
        tap("My eSIMs →")
        awaitText("Turkey 1GB 7 days")
        // The newest card comes open, with its links to the stand-in's QR code of its activation code and manager page.
        awaitText(jp)
        assertFalse(shows(tr))
        assertEquals("$page/qr.png", open("QR code"))
        val img = ImageIO.read(URL("$page/qr.png"))
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        assertEquals(jp, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text)
        assertEquals(page, open("Open eSIM Manager"))
        assertTrue(URL(page).readText().let { it.contains("Japan 500MB 1 day") && it.contains(iccid) && it.contains("READY") })
        tap("Turkey 1GB 7 days")
        awaitText(tr)
        await("Japan closed") { !shows(jp) }
        tap(tr)
        assertEquals(tr, clipboard)
        tap("Request refund")
        awaitText("Cancel & Refund eSIM?")
        tap("Cancel & refund")
        awaitText("REFUNDED")
        assertFalse(shows("QR code")) // a refunded eSIM has neither link
        assertEquals(1410.0, shop.account.balance, 1e-9)
        assertEquals("REFUNDED", shop.state { esimOrders.values.first().status })
    }
}
