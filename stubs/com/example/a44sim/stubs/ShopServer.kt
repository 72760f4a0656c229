// A stand-in for the shop's server, not the real one: a small in-memory HTTP server on 127.0.0.1 that
// serves the paths of ApiService. It cannot send mail, so it prints every e-mail code to stdout.
// The payment gateways are billing services: here they answer unpaid, and a deposit stays pending (its pay
// page can only cancel it). A new account starts at ৳0; only test code marks a deposit paid or sets a balance.
package com.example.a44sim.stubs

import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.data.model.AccountStatsDto
import com.example.a44sim.data.model.AccountTransactionsResponse
import com.example.a44sim.data.model.AuthResponse
import com.example.a44sim.data.model.BdtDepositRequest
import com.example.a44sim.data.model.BuyEsimRequest
import com.example.a44sim.data.model.BuyEsimResponse
import com.example.a44sim.data.model.BuyOrderRequest
import com.example.a44sim.data.model.BuyOrderResponse
import com.example.a44sim.data.model.ChangePasswordRequest
import com.example.a44sim.data.model.CryptoDepositRequest
import com.example.a44sim.data.model.DepositDto
import com.example.a44sim.data.model.DepositHistoryResponse
import com.example.a44sim.data.model.DepositUrlResponse
import com.example.a44sim.data.model.DepositVerifyResponse
import com.example.a44sim.data.model.EsimDestinationDto
import com.example.a44sim.data.model.EsimDestinationsResponse
import com.example.a44sim.data.model.EsimOrderDto
import com.example.a44sim.data.model.EsimOrdersResponse
import com.example.a44sim.data.model.EsimPackagesResponse
import com.example.a44sim.data.model.ForgotPasswordRequest
import com.example.a44sim.data.model.GenericResponse
import com.example.a44sim.data.model.LoginRequest
import com.example.a44sim.data.model.ManualDepositRequest
import com.example.a44sim.data.model.ManualDepositResponse
import com.example.a44sim.data.model.MeResponse
import com.example.a44sim.data.model.OfferCountryDto
import com.example.a44sim.data.model.OfferOperatorDto
import com.example.a44sim.data.model.OffersResponse
import com.example.a44sim.data.model.OrderDetailResponse
import com.example.a44sim.data.model.OrderDto
import com.example.a44sim.data.model.OrderListResponse
import com.example.a44sim.data.model.RegisterRequest
import com.example.a44sim.data.model.ResetPasswordRequest
import com.example.a44sim.data.model.ServiceDto
import com.example.a44sim.data.model.ServicesResponse
import com.example.a44sim.data.model.SettingsDto
import com.example.a44sim.data.model.StatsCountryDto
import com.example.a44sim.data.model.StatsResponse
import com.example.a44sim.data.model.StatsRowDto
import com.example.a44sim.data.model.TransactionDto
import com.example.a44sim.data.model.UserDto
import com.example.a44sim.data.model.VerifyRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.squareup.moshi.JsonDataException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.round

/** An answer with an error status; sent as {"error": message}. */
class ApiError(val code: Int, message: String) : Exception(message)

/**
 * The stand-in server. [smsDelayMillis]: how long after an order its SMS code "arrives" (applied when
 * the order is read). [catalogueFile]: the seed data.
 */
class ShopServer(
    private val smsDelayMillis: Long = 4_000,
    catalogueFile: File = File("stubs/catalogue.json"),
) {
    private val moshi = ApiClient.moshi
    val catalogue: Catalogue = moshi.adapter(Catalogue::class.java).fromJson(catalogueFile.readText())!!
    /** Site settings; a test may replace them. */
    @Volatile var settings: SiteSettings = catalogue.settings

    val accounts = LinkedHashMap<String, Account>()
    val tokens = HashMap<String, String>()
    val orders = LinkedHashMap<String, NumberOrder>()
    val esimOrders = LinkedHashMap<String, EsimOrder>()
    /** Deposits by id: a test may set a deposit's status to "approved" to stand in for a paid one (nothing else does). */
    val deposits = LinkedHashMap<String, Deposit>()
    val transactions = ArrayList<Tx>()

    private val random = SecureRandom()
    private var seq = 1000
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    /** Binds 127.0.0.1:[port] (0 = a free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ── HTTP ──

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: ApiError) {
            error(e.code, e.message ?: "Error")
        } catch (e: Exception) {
            // Unreadable JSON bodies and missing fields are the client's fault; anything else is ours.
            if (e is java.io.IOException || e is JsonDataException) error(400, "Bad request: ${e.message}")
            else error(500, "Server error: $e")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun json(value: Any, code: Int = 200) =
        Reply(code, moshi.adapter(Any::class.java).toJson(value).toByteArray())

    private fun error(code: Int, message: String) = json(mapOf("error" to message), code)

    private inline fun <reified T> HttpExchange.body(): T =
        moshi.adapter(T::class.java).fromJson(requestBody.readBytes().decodeToString())
            ?: throw ApiError(400, "Missing request body")

    private fun HttpExchange.query(): Map<String, String> =
        (requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun HttpExchange.userOrNull(): Account? =
        tokens[requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()]?.let { accounts[it] }

    private fun HttpExchange.user(): Account = userOrNull() ?: throw ApiError(401, "Unauthorized")

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trim('/')
        val get = ex.requestMethod == "GET"
        val p = path.split("/")
        return when {
            path == "api/auth/register" && !get -> register(ex.body())
            path == "api/auth/verify" && !get -> verify(ex.body())
            path == "api/auth/login" && !get -> login(ex.body())
            path == "api/auth/logout" && !get -> { ex.user(); tokens.remove(ex.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ").trim()); json(GenericResponse(success = true)) }
            path == "api/auth/me" && get -> me(ex.userOrNull())
            path == "api/auth/forgot-password" && !get -> forgot(ex.body())
            path == "api/auth/reset-password" && !get -> reset(ex.body())
            path == "api/auth/change-password" && !get -> changePassword(ex.user(), ex.body())
            path == "api/settings" && get -> json(settingsDto())
            path == "api/services" && get -> json(ServicesResponse(catalogue.services.map {
                ServiceDto(it.product, it.label, it.price, it.qty, it.icon?.let(::absolute))
            }))
            path == "api/offers" && get -> offers(service(ex.query()["product"]))
            path == "api/stats" && get -> stats(ex.query())
            path == "api/orders" && get -> ex.user().let { u ->
                json(OrderListResponse(orders.values.filter { it.userId == u.id }.reversed().map { orderDto(it) }, round2(u.balance)))
            }
            path == "api/orders" && !get -> buyNumber(ex.user(), ex.body())
            p.size == 3 && path.startsWith("api/orders/") && get -> ex.user().let { u -> json(OrderDetailResponse(orderDto(order(u, p[2])), round2(u.balance))) }
            p.size == 4 && p[3] == "cancel" && path.startsWith("api/orders/") && !get -> cancel(ex.user(), p[2])
            p.size == 4 && p[3] == "finish" && path.startsWith("api/orders/") && !get -> finish(ex.user(), p[2])
            path == "api/esim/destinations" && get -> json(EsimDestinationsResponse(catalogue.esim.map {
                EsimDestinationDto(it.location, it.name, it.iso, null, it.tier, it.countries, it.packages.size, it.packages.minOf { k -> k.price })
            }))
            path == "api/esim/packages" && get -> json(EsimPackagesResponse(
                (catalogue.esim.find { it.location == ex.query()["location"] } ?: throw ApiError(404, "Destination not found")).packages
            ))
            path == "api/esim/orders" && get -> ex.user().let { u -> json(EsimOrdersResponse(esimOrders.values.filter { it.userId == u.id }.reversed().map { esimDto(it) })) }
            path == "api/esim/orders" && !get -> buyEsim(ex.user(), ex.body())
            p.size == 5 && path.startsWith("api/esim/orders/") && p[4] == "refund" && !get -> refundEsim(ex.user(), p[3])
            path == "api/account/transactions" && get -> accountTransactions(ex.user())
            path == "api/deposits" && get -> depositHistory(ex.user())
            path == "api/deposits/bdt" && !get -> gatewayDeposit(ex.user(), ex.body<BdtDepositRequest>().amount, "bdt")
            path == "api/deposits/crypto" && !get -> gatewayDeposit(ex.user(), ex.body<CryptoDepositRequest>().amountUsd, "crypto")
            path == "api/deposits/manual" && !get -> manualDeposit(ex.user(), ex.body())
            p.size == 4 && path.startsWith("api/deposits/") && p[3] == "verify" && get -> ex.user().let { u ->
                val d = deposits[p[2]]?.takeIf { it.userId == u.id } ?: throw ApiError(404, "Deposit not found")
                settle(u)
                json(DepositVerifyResponse(d.status))
            }
            p.size == 2 && p[0] == "pay" && get -> payPage(p[1])
            p.size == 3 && p[0] == "pay" && p[2] == "cancel" && get -> cancelPayment(p[1])
            p.size == 2 && p[0] == "esim" && get -> esimPage(p[1], qr = false)
            p.size == 3 && p[0] == "esim" && p[2] == "qr.png" && get -> esimPage(p[1], qr = true)
            p.size == 2 && p[0] == "img" && get -> image(p[1])
            else -> error(404, "Not found")
        }
    }

    // ── Accounts ──

    private fun register(r: RegisterRequest): Reply {
        val username = r.username.trim(); val email = r.email.trim()
        if (username.isEmpty() || email.isEmpty() || r.password.isEmpty()) throw ApiError(400, "Please fill in all fields")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "Enter a valid email address")
        if (r.password.length < 8) throw ApiError(400, "Password must be at least 8 characters")
        if (accounts.values.any { it.username.equals(username, true) }) throw ApiError(409, "Username already taken")
        if (accounts.values.any { it.email.equals(email, true) }) throw ApiError(409, "Email already registered")
        val salt = ByteArray(16).also(random::nextBytes)
        val acc = Account(nextId("u"), username, email, salt, hash(r.password, salt), 0.0)
        accounts[acc.id] = acc
        acc.verifyCode = mailCode(acc, "verification")
        return json(AuthResponse(verify = true, email = email))
    }

    private fun verify(r: VerifyRequest): Reply {
        val acc = findAccount(r.email)
        if (acc == null || acc.verifyCode == null || acc.verifyCode != r.code.trim()) throw ApiError(400, "Invalid or expired code")
        acc.verified = true
        acc.verifyCode = null
        return json(AuthResponse(user = userDto(acc), token = newToken(acc)))
    }

    private fun login(r: LoginRequest): Reply {
        val acc = findAccount(r.identifier)
        if (acc == null || !hash(r.password, acc.salt).contentEquals(acc.passwordHash)) throw ApiError(401, "Invalid email/username or password")
        if (!acc.verified) {
            acc.verifyCode = mailCode(acc, "verification")
            throw ApiError(403, "Confirm your email first: a new code was sent to ${acc.email}")
        }
        return json(AuthResponse(user = userDto(acc), token = newToken(acc)))
    }

    /** The user with the site settings; a token the stand-in does not know (an expired session) gets no user, not a 401. */
    private fun me(u: Account?): Reply {
        u?.let(::settle)
        val s = settingsDto()
        return json(MeResponse(u?.let(::userDto), s.usdRate, s.banners, s.bannerHeight, s.socials, s.support, s.paymentMethods,
            s.minDepositBdt, s.gatewayBdtEnabled, s.gatewayCryptoEnabled, s.depositInstructions))
    }

    private fun forgot(r: ForgotPasswordRequest): Reply {
        // The same answer whether or not the account exists.
        findAccount(r.email)?.let { it.resetCode = mailCode(it, "password reset") }
        return json(GenericResponse(success = true))
    }

    private fun reset(r: ResetPasswordRequest): Reply {
        val acc = findAccount(r.email)
        if (acc == null || acc.resetCode == null || acc.resetCode != r.code.trim()) throw ApiError(400, "Invalid or expired code")
        setPassword(acc, r.password)
        acc.resetCode = null
        acc.verified = true
        return json(AuthResponse(user = userDto(acc), token = newToken(acc)))
    }

    private fun changePassword(u: Account, r: ChangePasswordRequest): Reply {
        if (!hash(r.currentPassword, u.salt).contentEquals(u.passwordHash)) throw ApiError(400, "Current password is incorrect")
        setPassword(u, r.newPassword)
        return json(GenericResponse(success = true, token = newToken(u)))
    }

    /** Sets a new password and signs out every session of the account. */
    private fun setPassword(acc: Account, password: String) {
        if (password.length < 8) throw ApiError(400, "Password must be at least 8 characters")
        acc.salt = ByteArray(16).also(random::nextBytes)
        acc.passwordHash = hash(password, acc.salt)
        tokens.values.removeAll { it == acc.id }
    }

    private fun findAccount(idOrEmail: String) =
        accounts.values.find { it.email.equals(idOrEmail.trim(), true) || it.username.equals(idOrEmail.trim(), true) }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun newToken(acc: Account): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = acc.id
        return token
    }

    private fun mailCode(acc: Account, kind: String): String {
        val code = digits(6)
        println("[shop stand-in] e-mail to ${acc.email}: your $kind code is $code")
        return code
    }

    // ── Numbers ──

    private fun service(product: String?) =
        catalogue.services.find { it.product == product } ?: throw ApiError(404, "Service not found")

    private fun offers(s: CatService) = json(OffersResponse(s.countries.map { c ->
        val inStock = c.operators.filter { it.qty > 0 }.ifEmpty { c.operators }
        OfferCountryDto(c.country, c.label, c.iso, null, inStock.minOf { it.price }, c.operators.sumOf { it.qty },
            c.operators.maxOf { it.rate }, c.operators.map { OfferOperatorDto(it.operator, it.label, it.price, it.qty, it.rate) })
    }))

    /**
     * Price statistics. Each row's success rate is that of the period's orders for its operator: the share of them
     * that got a code (orders still waiting for one are left out). A period without such orders, or a period key
     * the app does not send, gives the catalogue's rate. Stock and price are the catalogue's.
     */
    private fun stats(q: Map<String, String>): Reply {
        val s = service(q["product"])
        val since = PERIOD_HOURS[q["period"]]?.let { System.currentTimeMillis() - it * 3_600_000 }
        // Delivers the codes that are due first, as reading the orders would.
        if (since != null) orders.values.map { it.userId }.distinct().forEach { id -> accounts[id]?.let(::settle) }
        val done = orders.values.filter { since != null && it.service === s && it.createdAt >= since && it.status != "ACTIVE" }
        val countries = s.countries.filter { q["country"].isNullOrEmpty() || it.country == q["country"] }
        val rows = countries.flatMap { c ->
            c.operators.filter { q["inStock"] != "1" || it.qty > 0 }.map { op ->
                val mine = done.filter { it.country === c && it.operator === op }
                val rate = if (mine.isEmpty()) op.rate else round(mine.count { it.smsCode != null } * 1000.0 / mine.size) / 10
                StatsRowDto(c.country, c.label, c.iso, op.operator, op.label, rate, op.qty, round2(op.price / settings.usdRate), op.price)
            }
        }
        return json(StatsResponse(rows, s.countries.map { c -> StatsCountryDto(c.country, c.label, c.iso, c.operators.sumOf { it.qty }) }))
    }

    private fun buyNumber(u: Account, r: BuyOrderRequest): Reply {
        val s = service(r.product)
        val c = s.countries.find { it.country == r.country } ?: throw ApiError(404, "Country not found")
        val op = if (r.operator.isNullOrEmpty() || r.operator == "any") {
            c.operators.filter { it.qty > 0 }.minByOrNull { it.price } ?: throw ApiError(409, "Out of stock")
        } else {
            c.operators.find { it.operator == r.operator } ?: throw ApiError(404, "Operator not found")
        }
        if (op.qty <= 0) throw ApiError(409, "Out of stock")
        if (u.balance < op.price) throw ApiError(402, "Insufficient balance")
        val now = System.currentTimeMillis()
        val o = NumberOrder(nextId("o"), u.id, s, c, op, c.dial + digits(10), op.price, now, now + 20 * 60_000)
        op.qty--; s.qty--
        orders[o.id] = o
        credit(u, -op.price, "order", "${s.label} number · ${c.label}", o.id)
        return json(BuyOrderResponse(orderDto(o), round2(u.balance)))
    }

    private fun order(u: Account, id: String): NumberOrder {
        val o = orders[id]?.takeIf { it.userId == u.id } ?: throw ApiError(404, "Order not found")
        settle(u)
        return o
    }

    private fun cancel(u: Account, id: String): Reply {
        val o = order(u, id)
        if (o.smsCode != null) throw ApiError(409, "The code has arrived; this order can no longer be cancelled")
        if (o.status != "ACTIVE") throw ApiError(409, "This order is already closed")
        refund(u, o, "CANCELLED")
        return json(OrderDetailResponse(orderDto(o), round2(u.balance)))
    }

    private fun finish(u: Account, id: String): Reply {
        val o = order(u, id)
        if (o.finished || o.status == "CANCELLED" || o.status == "EXPIRED") throw ApiError(409, "This order is already closed")
        // Finishing before any code arrived gives the money back.
        if (o.smsCode == null) refund(u, o, "CANCELLED")
        o.finished = true
        return json(OrderDetailResponse(orderDto(o), round2(u.balance)))
    }

    private fun refund(u: Account, o: NumberOrder, status: String) {
        o.status = status
        o.refunded = true
        o.operator.qty++; o.service.qty++
        credit(u, o.price, "refund", "Refund · ${o.service.label} number", o.id)
    }

    /**
     * Brings the user's state up to date: delivers the SMS codes that are due (the SMS provider's part),
     * expires orders that got none (refunded), and credits deposits that a test marked paid.
     */
    private fun settle(u: Account) {
        val now = System.currentTimeMillis()
        for (o in orders.values) {
            if (o.userId != u.id || o.status != "ACTIVE") continue
            if (o.createdAt + smsDelayMillis <= minOf(now, o.expiresAt)) {
                o.smsCode = digits(6)
                o.smsText = "Your ${o.service.label} code is ${o.smsCode}. Do not share it."
                o.status = "DELIVERED"
            } else if (now >= o.expiresAt) refund(u, o, "EXPIRED")
        }
        for (d in deposits.values) {
            if (d.userId == u.id && !d.credited && (d.status.equals("approved", true) || d.status.equals("credited", true))) {
                d.credited = true
                credit(u, d.amount, "deposit", "Deposit · ${d.methodName}", d.id)
            }
        }
    }

    private fun orderDto(o: NumberOrder): OrderDto {
        val live = !o.finished && (o.status == "ACTIVE" || o.status == "DELIVERED") && System.currentTimeMillis() < o.expiresAt
        return OrderDto(o.id, o.service.product, o.country.country, o.operator.operator, o.phone, o.price, o.status,
            o.smsCode, o.smsText, o.refunded, false, iso(o.createdAt), iso(o.expiresAt), live && o.smsCode == null, live)
    }

    // ── eSIM ──

    private fun buyEsim(u: Account, r: BuyEsimRequest): Reply {
        val dest = catalogue.esim.find { d -> d.packages.any { it.code == r.packageCode } } ?: throw ApiError(404, "Package not found")
        val pkg = dest.packages.first { it.code == r.packageCode }
        if (u.balance < pkg.price) throw ApiError(402, "Insufficient balance")
        val key = ByteArray(10).also(random::nextBytes).joinToString("") { "%02X".format(it) }
        val page = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val e = EsimOrder(nextId("e"), u.id, pkg, dest.location, "8988" + digits(15), "LPA:1\$127.0.0.1\$$key", System.currentTimeMillis(), page)
        esimOrders[e.id] = e
        credit(u, -pkg.price, "esim", "eSIM · ${pkg.name}", e.id)
        return json(BuyEsimResponse(order = esimDto(e)))
    }

    private fun refundEsim(u: Account, id: String): Reply {
        val e = esimOrders[id]?.takeIf { it.userId == u.id } ?: throw ApiError(404, "Order not found")
        if (e.status == "REFUNDED") throw ApiError(409, "This eSIM is already refunded")
        e.status = "REFUNDED"
        credit(u, e.pkg.price, "esim_refund", "Refund · ${e.pkg.name}", e.id)
        return json(GenericResponse(success = true))
    }

    private fun esimDto(e: EsimOrder) = EsimOrderDto(e.id, e.pkg.name, e.location, e.pkg.data, e.pkg.days, e.pkg.price, e.status,
        e.iccid, e.activationCode, "${baseUrl}esim/${e.pageKey}/qr.png", "${baseUrl}esim/${e.pageKey}", e.status == "READY", iso(e.createdAt))

    /** An eSIM's manager page (plan, ICCID, status) or, with [qr], the QR code PNG of its activation code. */
    private fun esimPage(key: String, qr: Boolean): Reply {
        val e = esimOrders.values.find { it.pageKey == key } ?: return error(404, "eSIM not found")
        if (qr) {
            if (e.status == "REFUNDED") return error(410, "This eSIM was refunded")
            val m = QRCodeWriter().encode(e.activationCode, BarcodeFormat.QR_CODE, 320, 320)
            val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
            return png(img)
        }
        val qrImg = if (e.status == "READY") "<p><img src=\"/esim/$key/qr.png\" alt=\"QR code\" width=\"240\"></p>" else ""
        return page("eSIM Manager", "<p>Plan: ${e.pkg.name} (${e.pkg.data}, ${e.pkg.days} days)</p><p>ICCID: ${e.iccid}</p>" +
            "<p>Status: ${e.status}</p>$qrImg")
    }

    // ── Wallet ──

    private fun credit(u: Account, amount: Double, type: String, note: String, refId: String?) {
        u.balance = round2(u.balance + amount)
        transactions += Tx(nextId("t"), u.id, type, amount, u.balance, note, refId, System.currentTimeMillis())
    }

    private fun accountTransactions(u: Account): Reply {
        settle(u)
        val stats = AccountStatsDto(
            orders.values.count { it.userId == u.id && !it.refunded },
            esimOrders.values.count { it.userId == u.id && it.status != "REFUNDED" },
            round2(u.balance), round2(u.balance / settings.usdRate),
        )
        val txs = transactions.filter { it.userId == u.id }.reversed().map {
            TransactionDto(it.id, it.type, it.amount, round2(abs(it.amount) / settings.usdRate), it.balanceAfter, it.note, it.refId, iso(it.createdAt))
        }
        return json(AccountTransactionsResponse(stats, txs))
    }

    private fun depositHistory(u: Account): Reply {
        settle(u)
        val s = settings
        return json(DepositHistoryResponse(
            deposits.values.filter { it.userId == u.id }.reversed().map {
                DepositDto(it.id, it.amount, it.method, it.methodName, it.reference, it.status, null, iso(it.createdAt))
            },
            settingsDto().paymentMethods, s.minDepositBdt, s.gatewayBdtEnabled, s.gatewayCryptoEnabled, s.depositInstructions,
        ))
    }

    /** A gateway deposit ([amount] in BDT, or USD for crypto): recorded pending, with a pay URL on this server. */
    private fun gatewayDeposit(u: Account, amount: Double, kind: String): Reply {
        val s = settings
        val bdt = if (kind == "crypto") round2(amount * s.usdRate) else amount
        if (!(if (kind == "crypto") s.gatewayCryptoEnabled else s.gatewayBdtEnabled)) throw ApiError(400, "This payment gateway is turned off")
        if (amount <= 0 || bdt < s.minDepositBdt) throw ApiError(400, "The minimum deposit is ৳${s.minDepositBdt.toInt()}")
        val d = Deposit(nextId("d"), u.id, bdt, kind, if (kind == "crypto") "Crypto" else "BDT gateway", null, emptyMap(), System.currentTimeMillis())
        deposits[d.id] = d
        return json(DepositUrlResponse(url = "${baseUrl}pay/${d.id}", depositId = d.id))
    }

    private fun manualDeposit(u: Account, r: ManualDepositRequest): Reply {
        val m = settings.paymentMethods.find { it.id == r.method && it.enabled } ?: throw ApiError(400, "Unknown payment method")
        val min = maxOf(settings.minDepositBdt, m.minAmount)
        if (r.amount < min) throw ApiError(400, "The minimum deposit for ${m.name} is ৳${min.toInt()}")
        m.fields.find { it.required && r.details[it.key].isNullOrBlank() }?.let { throw ApiError(400, "${it.label} is required") }
        val ref = m.fields.find { it.reference }?.let { r.details[it.key] }
        val d = Deposit(nextId("d"), u.id, r.amount, m.id, m.name, ref, r.details, System.currentTimeMillis())
        deposits[d.id] = d
        return json(ManualDepositResponse(DepositDto(d.id, d.amount, d.method, d.methodName, d.reference, d.status, null, iso(d.createdAt))))
    }

    /** A gateway deposit (the ones with a pay page). */
    private fun payable(id: String) = deposits[id]?.takeIf { it.method == "bdt" || it.method == "crypto" }

    /** A gateway deposit's pay page: no gateway is connected, so it can only be cancelled here, not paid. */
    private fun payPage(id: String): Reply {
        val d = payable(id) ?: return error(404, "Deposit not found")
        if (d.status != "pending") return page("Payment ${d.status}", "<p>Deposit ${d.id}: ৳${d.amount} by ${d.methodName}.</p>")
        return page("Payment pending", "<p>Deposit ${d.id}: ৳${d.amount} by ${d.methodName}.</p><p>This is the shop's stand-in " +
            "server: no payment gateway is connected here, so the deposit stays pending.</p><p><a href=\"/pay/${d.id}/cancel\">Cancel payment</a></p>")
    }

    /**
     * "Cancel payment": marks a pending deposit "rejected" (a failed payment), the status that both the app's BDT
     * polling ("failed" or "rejected") and its crypto polling ("REJECTED") read as cancelled. This page is on the shop's
     * server, off the pay URL, so the app's browser takes it as the return to the app.
     */
    private fun cancelPayment(id: String): Reply {
        val d = payable(id) ?: return error(404, "Deposit not found")
        if (d.status == "pending") d.status = "rejected"
        return page("Payment cancelled", "<p>Deposit ${d.id} is ${d.status}. You can go back to the app.</p>")
    }

    private fun page(title: String, body: String) = Reply(200, ("<!doctype html><html><body style=\"font-family:sans-serif;" +
        "padding:24px\"><h2>$title</h2>$body</body></html>").toByteArray(), "text/html; charset=utf-8")

    /** A plain two-colour PNG for the catalogue's image paths, so that no image comes from outside. */
    private fun image(name: String): Reply {
        val img = BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = (name.hashCode() and 0xff) / 255f
        g.color = Color.getHSBColor(hue, 0.55f, 0.85f); g.fillRect(0, 0, 640, 240)
        g.color = Color.getHSBColor(hue, 0.65f, 0.65f); g.fillPolygon(intArrayOf(380, 640, 640, 260), intArrayOf(0, 0, 240, 240), 4)
        g.dispose()
        return png(img)
    }

    private fun png(img: BufferedImage) = Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")

    // ── Helpers ──

    private fun settingsDto(): SettingsDto {
        val s = settings
        // Banner images and support icons go as the catalogue's relative paths: the app resolves them on its base URL.
        return SettingsDto(s.usdRate, s.settingsRevision, s.banners, "standard", emptyList(), s.support,
            s.paymentMethods.map { it.copy(logo = absolute(it.logo)) },
            s.minDepositBdt, s.gatewayBdtEnabled, s.gatewayCryptoEnabled, s.depositInstructions)
    }

    private fun userDto(a: Account) = UserDto(a.id, a.username, a.email, a.role, round2(a.balance), round2(a.balance / settings.usdRate))

    /** Catalogue image paths are relative to this server. */
    private fun absolute(path: String) = if (path.isEmpty() || path.contains("://")) path else baseUrl + path.removePrefix("/")

    private fun nextId(prefix: String) = prefix + (++seq)

    private fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }

    private fun round2(v: Double) = round(v * 100) / 100.0

    private fun iso(millis: Long): String = ISO.format(Instant.ofEpochMilli(millis))

    companion object {
        /** The statistics period keys the app sends, in hours. */
        private val PERIOD_HOURS = mapOf("24frs" to 24L, "7d" to 7 * 24L, "30d" to 30 * 24L)
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    }
}

/** Runs the stand-in alone: the port is the first argument (default 8080). */
fun main(args: Array<String>) {
    val server = ShopServer()
    server.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Shop stand-in (not the real server) listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
