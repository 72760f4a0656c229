/*
 * Pairs a required active SMS record with an optional BDT balance, null by default.
 */
package com.example.a44sim.data.model

data class BuySmsResult(
    val active: ActiveSms,
    val balanceBdt: Double? = null
)
