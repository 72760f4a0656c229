/*
 * Holds one wallet entry with its amount and time as strings; isCredit marks its direction.
 */
package com.example.a44sim.data.model

data class WalletTx(
    val title: String,
    val whenTime: String,
    val amount: String,
    val isCredit: Boolean,
    val id: String = "",
)
