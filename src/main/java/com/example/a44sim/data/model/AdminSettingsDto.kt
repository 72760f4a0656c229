/*
 * Bundles string-keyed settings with banner, social, support and payment-method lists, all empty
 * by default.
 */
package com.example.a44sim.data.model

data class AdminSettingsDto(
    val settings: Map<String, Any?> = emptyMap(),
    val banners: List<BannerDto> = emptyList(),
    val socials: List<SocialDto> = emptyList(),
    val support: List<SocialDto> = emptyList(),
    val methods: List<PaymentMethodDto> = emptyList(),
)
