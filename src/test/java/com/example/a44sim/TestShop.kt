package com.example.a44sim

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import com.example.a44sim.stubs.ShopServer
import okhttp3.OkHttpClient
import java.io.IOException

/** Shared UI setup: the stand-in (TestServer) with the app pointed at it, and an image loader that never goes out. */
object TestShop {
    fun start(): ShopServer {
        val server = TestServer.start()
        val context: Context = ApplicationProvider.getApplicationContext()
        Coil.setImageLoader(ImageLoader.Builder(context).okHttpClient(
            OkHttpClient.Builder().addInterceptor { throw IOException("no images in tests") }.build()).build())
        return server
    }
}
