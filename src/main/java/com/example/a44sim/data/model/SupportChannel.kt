/*
 * Support contact link; icon defaults to "globe" and iconUrl to null.
 */
package com.example.a44sim.data.model

data class SupportChannel(
    val id: String,
    val label: String,
    val url: String,
    val icon: String = "globe",
    val iconUrl: String? = null
)
