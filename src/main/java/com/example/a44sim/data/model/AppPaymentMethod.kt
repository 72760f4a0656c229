/*
 * Holds one payment option's display text, account details, minimum amount (default 0.0) and its
 * AppPaymentField list.
 */
package com.example.a44sim.data.model

data class AppPaymentMethod(
    val id: String,
    val name: String,
    val logo: String = "",
    val caption: String = "",
    val account: String = "",
    val accountLabel: String = "",
    val instructions: String = "",
    val minAmount: Double = 0.0,
    val fields: List<AppPaymentField> = emptyList(),
)
