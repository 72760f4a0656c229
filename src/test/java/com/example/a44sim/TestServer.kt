package com.example.a44sim

import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.stubs.ShopServer

/**
 * The shop server stand-in (stubs/) for tests: started once on a free loopback port, with a short
 * SMS delay. Call [start] before creating a repository or view model: it points ApiClient's base
 * URL property at the stand-in and returns it, so a test can read or change its state (e.g. set
 * `deposits[id]!!.status = "approved"`), inside `synchronized(server) { }`.
 */
object TestServer {
    const val SMS_DELAY_MILLIS = 300L

    val server: ShopServer by lazy { ShopServer(smsDelayMillis = SMS_DELAY_MILLIS).also { it.start() } }

    fun start(): ShopServer = server.also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it.baseUrl) }
}
