package com.example.a44sim.data.model

/**
 * One input field a [PaymentMethodDto] asks for. `reference` marks the field
 * that holds the payment reference.
 */
data class PaymentMethodFieldDto(
    val key: String,
    val label: String,
    val type: String = "text",
    val placeholder: String = "",
    val help: String = "",
    val required: Boolean = true,
    val reference: Boolean = false
)
