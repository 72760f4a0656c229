/*
 * One order: identity, package, location, data, days, price, status and creation time are
 * required; iccid, activation code, QR and manage URLs default to null, and refundable to false.
 */
package com.example.a44sim.data.model

data class EsimOrderDto(
    val id: String,
    val packageName: String,
    val location: String,
    val data: String,
    val days: Int,
    val price: Double,
    val status: String,
    val iccid: String? = null,
    val activationCode: String? = null,
    val qrCodeUrl: String? = null,
    val manageUrl: String? = null,
    val refundable: Boolean = false,
    val createdAt: String
)
