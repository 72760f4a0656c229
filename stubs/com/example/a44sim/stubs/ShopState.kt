// A stand-in for the shop's server, not the real one: its in-memory state (catalogue, accounts,
// orders, eSIMs, deposits, transactions), seeded from stubs/catalogue.json.
package com.example.a44sim.stubs

import com.example.a44sim.data.model.BannerDto
import com.example.a44sim.data.model.EsimPackageDto
import com.example.a44sim.data.model.PaymentMethodDto
import com.example.a44sim.data.model.SocialDto

/** The catalogue file. Prices are in BDT. */
data class Catalogue(val settings: SiteSettings, val services: List<CatService>, val esim: List<CatDestination>)

data class SiteSettings(
    val usdRate: Double,
    val settingsRevision: String,
    val minDepositBdt: Double,
    val gatewayBdtEnabled: Boolean,
    val gatewayCryptoEnabled: Boolean,
    val depositInstructions: String,
    val banners: List<BannerDto>,
    val support: List<SocialDto>,
    val paymentMethods: List<PaymentMethodDto>,
)

data class CatService(
    val product: String, val label: String, val price: Double, var qty: Int, val icon: String? = null,
    val countries: List<CatCountry>,
)

data class CatCountry(val country: String, val label: String, val iso: String, val dial: String, val operators: List<CatOperator>)

data class CatOperator(val operator: String, val label: String, val price: Double, var qty: Int, val rate: Double)

data class CatDestination(
    val location: String, val name: String, val iso: String? = null, val tier: String, val countries: Int,
    val packages: List<EsimPackageDto>,
)

class Account(
    val id: String, val username: String, val email: String,
    var salt: ByteArray, var passwordHash: ByteArray,
    var balance: Double,
    var verified: Boolean = false,
    var verifyCode: String? = null,
    var resetCode: String? = null,
    val role: String = "user",
)

class NumberOrder(
    val id: String, val userId: String, val service: CatService, val country: CatCountry, val operator: CatOperator,
    val phone: String, val price: Double, val createdAt: Long, val expiresAt: Long,
) {
    /** ACTIVE (waiting for the code), DELIVERED, CANCELLED or EXPIRED. */
    var status = "ACTIVE"
    var smsCode: String? = null
    var smsText: String? = null
    var refunded = false
    var finished = false
}

/** [pageKey]: the unguessable part of the order's QR code and eSIM manager URLs (pages opened outside the app, without a token). */
class EsimOrder(
    val id: String, val userId: String, val pkg: EsimPackageDto, val location: String,
    val iccid: String, val activationCode: String, val createdAt: Long, val pageKey: String,
) {
    /** READY or REFUNDED. */
    var status = "READY"
}

/**
 * A deposit. Only test code marks it paid ([status] "approved" or "credited"); the stand-in then credits it once.
 * The pay page's "Cancel payment" marks a pending one "rejected".
 */
class Deposit(
    val id: String, val userId: String, val amount: Double, val method: String, val methodName: String,
    val reference: String?, val details: Map<String, String>, val createdAt: Long,
) {
    @Volatile var status = "pending"
    var credited = false
}

class Tx(
    val id: String, val userId: String, val type: String, val amount: Double, val balanceAfter: Double,
    val note: String, val refId: String?, val createdAt: Long,
)
