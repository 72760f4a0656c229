/*
 * Bundles the user with the currency rate, banners, social and support links, payment methods,
 * deposit limits and gateway switches; any field left out falls back to the default declared here.
 */
package com.example.a44sim.data.model

data class MeResponse(
    val user: UserDto? = null,
    val usdRate: Double? = 130.0,
    val banners: List<BannerDto> = emptyList(),
    val bannerHeight: String? = "standard",
    val socials: List<SocialDto> = emptyList(),
    val support: List<SocialDto> = emptyList(),
    val paymentMethods: List<PaymentMethodDto> = emptyList(),
    val minDepositBdt: Double? = 100.0,
    val gatewayBdtEnabled: Boolean? = true,
    val gatewayCryptoEnabled: Boolean? = true,
    val depositInstructions: String? = null
)
