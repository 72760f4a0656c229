/*
 * One social link; every field has a default, so partial data still constructs.
 */
package com.example.a44sim.data.model

data class SocialDto(
    val id: String = "",
    val label: String = "",
    val url: String = "",
    val icon: String? = "globe",
    val iconUrl: String? = null,
    val enabled: Boolean = true
)
