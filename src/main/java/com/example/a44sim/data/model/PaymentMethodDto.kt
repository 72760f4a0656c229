package com.example.a44sim.data.model

/**
 * A payment method with its account details, instructions and the extra
 * input `fields` it asks for.
 */
data class PaymentMethodDto(
    val id: String,
    val name: String,
    val logo: String = "",
    val caption: String = "",
    val account: String = "",
    val accountLabel: String = "",
    val instructions: String = "",
    val enabled: Boolean = true,
    val minAmount: Double = 0.0,
    val fields: List<PaymentMethodFieldDto> = emptyList()
)
