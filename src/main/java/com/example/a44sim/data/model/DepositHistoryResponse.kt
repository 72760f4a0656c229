/*
 * Groups a deposit list, empty by default, with optional payment methods, minimum BDT deposit,
 * gateway flags, instructions and error text.
 */
package com.example.a44sim.data.model

data class DepositHistoryResponse(
    val deposits: List<DepositDto> = emptyList(),
    val paymentMethods: List<PaymentMethodDto>? = null,
    val minDepositBdt: Double? = null,
    val gatewayBdtEnabled: Boolean? = null,
    val gatewayCryptoEnabled: Boolean? = null,
    val depositInstructions: String? = null,
    val error: String? = null
)
