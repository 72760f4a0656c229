/*
 * Tests AppRepository through ApiClient, mostly against the shared ShopServer that
 * TestServer.start points the base-URL system property at. A MockWebServer is used for status
 * codes and bodies ShopServer never sends. Because the property is process-wide, setUp re-points
 * it at ShopServer before each test, and mockRepo re-points it at a new mock before building a
 * repository. The tests cover USD conversion and price floors, the site-settings fallback, how
 * error messages are picked, and when a session is saved or cleared.
 */
package com.example.a44sim.data.repository

import com.example.a44sim.TestServer
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.stubs.ShopServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AppRepository through ApiClient, against the stand-in, or MockWebServer for answers the stand-in never gives. */
@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {

    private lateinit var server: ShopServer
    private var mock: MockWebServer? = null

    /**
     * This undoes any redirect to a mock left over from an earlier test.
     */
    @Before fun setUp() { server = TestServer.start() }

    /**
     * Only the last mock is held here. A test that starts two shuts down the first itself.
     */
    @After fun tearDown() { mock?.shutdown() }

    private fun repo() = AppRepository(RuntimeEnvironment.getApplication())

    /** A repository on a MockWebServer that answers with [responses] in turn. */
    private fun mockRepo(vararg responses: MockResponse): AppRepository {
        // Answers are queued before start, and the property is set before repo(), so the new
        // repository is built while the property names the mock's URL.
        val m = MockWebServer().also { mock = it }
        responses.forEach(m::enqueue)
        m.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, m.url("/").toString())
        return repo()
    }

    /** True when the list has items and each one passes. */
    private fun <T> List<T>.allAre(check: (T) -> Boolean) = isNotEmpty() && all(check)

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /** Registers a new account on the stand-in and verifies it with the code the stand-in "mailed"; gives it [bdt] taka (it starts at ৳0). */
    private fun AppRepository.signUp(bdt: Double = 0.0): String = runBlocking {
        // The nanoTime suffix keeps names unique across tests that share the one server.
        val name = "user" + System.nanoTime()
        register(name, "$name@example.com", "password1").getOrThrow()
        // Under the server's lock it finds the new account, adds bdt to its balance and reads the
        // issued code. The !! fails the test if no code was issued.
        val code = synchronized(server) { server.accounts.values.first { it.username == name }.apply { balance += bdt }.verifyCode!! }
        verifyOtp("$name@example.com", code).getOrThrow()
        name
    }

    // ── usd rate ──

    @Test fun pricesAreBdtDividedByTheSavedUsdRate() = runBlocking {
        val repo = repo()
        // With a rate of 10, a BDT price of 300 is expected back as 30.
        repo.sessionManager.saveUsdRate(10.0)
        val telegram = server.catalogue.services.first { it.product == "telegram" }
        assertEquals(telegram.price / 10, repo.getServices().getOrThrow().first { it.productSlug == "telegram" }.price, 1e-9)
        val uk = repo.getOffers("telegram").getOrThrow().first { it.countrySlug == "united-kingdom" }
        val vodafone = telegram.countries.first { it.country == "united-kingdom" }.operators.first { it.operator == "vodafone" }
        assertEquals(vodafone.price / 10, uk.operators.first { it.operator == "vodafone" }.price, 1e-9)
        val japan = server.catalogue.esim.first { it.location == "JP" }
        // A destination's fromPrice is its cheapest package price divided by the rate.
        assertEquals(japan.packages.minOf { it.price } / 10, repo.getEsimDestinations().getOrThrow().first { it.location == "JP" }.fromPrice, 1e-9)
        assertEquals(japan.packages.map { it.price / 10 }, repo.getEsimPackages("JP").getOrThrow().map { it.realPrice })

        // A rate of zero or less leaves prices as they come.
        repo.sessionManager.saveUsdRate(0.0)
        // After a rate of 0, the catalogue price is expected back unchanged.
        assertEquals(telegram.price, repo.getServices().getOrThrow().first { it.productSlug == "telegram" }.price, 1e-9)
    }

    @Test fun tinyPricesAreFlooredAtOneCentForNumbers() = runBlocking {
        val repo = repo()
        repo.signUp(bdt = 45.0)
        // A rate of 1e7 makes every converted price tiny; 300 / 1e7 = 0.00003 must come back as
        // 0.01. The 45 taka given at sign-up lets the purchase below go through.
        repo.sessionManager.saveUsdRate(1e7)
        assertTrue(repo.getServices().getOrThrow().allAre { it.price == 0.01 })
        val offers = repo.getOffers("telegram").getOrThrow()
        assertTrue(offers.allAre { c -> c.actualPrice == 0.01 && c.operators.all { it.price == 0.01 } })
        assertTrue(repo.getStats("telegram").getOrThrow().allAre { it.price == 0.01 })
        // Both the bought number's price and the single history entry are expected at the 0.01
        // floor.
        val bought = repo.buySmsNumber("indonesia", "Indonesia", "ID", "telegram", "Telegram", "TE", "any", null, null).getOrThrow()
        assertEquals(0.01, bought.active.price, 0.0)
        assertEquals(0.01, repo.getHistory().getOrThrow().single().amount, 0.0)
    }

    @Test fun tinyEsimPricesAreFlooredAtTenCentsForPackagesAndOneDollarForDestinations() = runBlocking {
        val repo = repo()
        repo.sessionManager.saveUsdRate(1e7)
        // eSIM floors differ: packages are expected at 0.1 and destinations at 1.0.
        assertTrue(repo.getEsimPackages("TR").getOrThrow().allAre { it.realPrice == 0.1 })
        assertTrue(repo.getEsimDestinations().getOrThrow().allAre { it.fromPrice == 1.0 })
    }

    // ── site settings ──

    @Test fun siteSettingsFallBackToTheDepositsCallOn404WhenSignedIn() = runBlocking {
        // Two queued answers: a 404 for the settings call, then a deposits body carrying payment
        // methods and limits.
        val repo = mockRepo(
            json(404, """{"error":"Not found"}"""),
            json(200, """{"deposits":[],"paymentMethods":[{"id":"bkash","name":"bKash"},{"id":"off","name":"Off","enabled":false}],
                "minDepositBdt":250.0,"gatewayBdtEnabled":true,"gatewayCryptoEnabled":false,"depositInstructions":"Pay"}"""),
        )
        repo.sessionManager.saveSession("tok", "u1", "ann", "ann@example.com", "user")
        repo.sessionManager.saveUsdRate(115.0)
        val config = repo.getSiteSettings().getOrThrow()
        // usdRate comes from the rate saved in the session, not from either answer, and the method
        // with enabled false is expected to be dropped.
        assertEquals(115.0, config.usdRate, 0.0)
        assertEquals(listOf("bkash"), config.paymentMethods.map { it.id })
        assertEquals(250.0, config.minDepositBdt, 0.0)
        assertTrue(config.gatewayBdtEnabled)
        assertFalse(config.gatewayCryptoEnabled)
        assertEquals("Pay", config.depositInstructions)
        // The request order shows the settings call comes first, then the deposits call carrying
        // the saved token as a Bearer header.
        assertEquals("/api/settings", mock!!.takeRequest().path)
        val fallback = mock!!.takeRequest()
        assertEquals("/api/deposits", fallback.path)
        assertEquals("Bearer tok", fallback.getHeader("Authorization"))
    }

    @Test fun siteSettings404WithoutSessionOrWithIncompleteDepositsFails() = runBlocking {
        // Signed out, the 404's error text is returned and no second request is made.
        val signedOut = mockRepo(json(404, """{"error":"No settings"}"""))
        assertEquals("No settings", signedOut.getSiteSettings().exceptionOrNull()?.message)
        assertEquals(1, mock!!.requestCount)
        // The mock field is about to be overwritten by the next mockRepo, so this first mock is
        // shut down here.
        mock!!.shutdown()

        // This deposits answer has no minimum or gateway flags, so the fallback is rejected and
        // the original 404 message comes back after two requests.
        val incomplete = mockRepo(json(404, """{"error":"No settings"}"""), json(200, """{"deposits":[],"paymentMethods":[]}"""))
        incomplete.sessionManager.saveSession("tok", "u1", "ann", "ann@example.com", "user")
        assertEquals("No settings", incomplete.getSiteSettings().exceptionOrNull()?.message)
        assertEquals(2, mock!!.requestCount)
    }

    // ── errors ──

    @Test fun errorMessageIsErrorThenMessageThenTheStatusCode() = runBlocking {
        // Each getServices call takes the next queued answer in order.
        val repo = mockRepo(
            json(400, """{"error":"E","message":"M"}"""),
            json(400, """{"message":"M"}"""),
            json(400, """{"error":"","message":"M"}"""),
            json(500, """{"detail":"x"}"""),
            json(502, "<html>Bad gateway</html>"),
        )
        // A non-empty error field wins over message, and an empty error falls through to message.
        // With neither field, or a non-JSON body, the text is "Request failed with code" plus the
        // status.
        assertEquals("E", repo.getServices().exceptionOrNull()?.message)
        assertEquals("M", repo.getServices().exceptionOrNull()?.message)
        assertEquals("M", repo.getServices().exceptionOrNull()?.message)
        assertEquals("Request failed with code 500", repo.getServices().exceptionOrNull()?.message)
        assertEquals("Request failed with code 502", repo.getServices().exceptionOrNull()?.message)
    }

    // ── session ──

    @Test fun sessionIsSavedOnlyWhenAUserComesBack() = runBlocking {
        val repo = repo()
        val name = "user" + System.nanoTime()
        // The stand-in answers a registration with verify=true and no user.
        assertTrue(repo.register(name, "$name@example.com", "password1").getOrThrow().verify == true)
        assertFalse(repo.sessionManager.isLoggedIn())
        assertTrue(repo.login(name, "wrong-password").isFailure)
        assertFalse(repo.sessionManager.isLoggedIn())

        val code = synchronized(server) { server.accounts.values.first { it.username == name }.verifyCode!! }
        // The code is sent with spaces around it, and the test expects it to be accepted and the
        // token, username and email to be saved.
        val auth = repo.verifyOtp("$name@example.com", " $code ").getOrThrow()
        assertTrue(repo.sessionManager.isLoggedIn())
        assertEquals(auth.token, repo.sessionManager.token)
        assertEquals(name, repo.sessionManager.username)
        assertEquals("$name@example.com", repo.sessionManager.email)
    }

    @Test fun aNewAccountStartsAtZero_aPurchaseAnswersInsufficientBalance() = runBlocking {
        val repo = repo()
        repo.signUp()
        assertEquals(0.0, repo.getMe().getOrThrow()!!.balance!!, 0.0)
        // With a zero balance, the eSIM purchase fails with the server's message.
        assertEquals("Insufficient balance", repo.buyEsim("JP-500MB-1D").exceptionOrNull()?.message)
    }

    @Test fun loginWithoutUserInTheAnswerSavesNoSession() = runBlocking {
        // A 200 login with a token but no user returns the token without saving a session.
        val repo = mockRepo(json(200, """{"token":"t-without-user"}"""))
        assertEquals("t-without-user", repo.login("ann", "password1").getOrThrow().token)
        assertFalse(repo.sessionManager.isLoggedIn())
        assertNull(repo.sessionManager.username)
    }

    @Test fun logoutClearsTheSessionEvenWhenTheCallFails() = runBlocking {
        val failing = mockRepo(json(500, """{"error":"down"}"""))
        failing.sessionManager.saveSession("tok", "u1", "ann", "ann@example.com", "user")
        // A 500 answer to logout still gives success and clears the session.
        assertTrue(failing.logout().getOrThrow())
        assertFalse(failing.sessionManager.isLoggedIn())

        // Unreachable server: the call throws, the session still goes.
        val port = mock!!.port
        mock!!.shutdown()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:$port/")
        val unreachable = repo()
        unreachable.sessionManager.saveSession("tok", "u1", "ann", "ann@example.com", "user")
        assertTrue(unreachable.logout().getOrThrow())
        assertFalse(unreachable.sessionManager.isLoggedIn())
        assertNull(unreachable.sessionManager.userId)
    }
}
