/*
 * Banner fields where link and alt may be null and enabled defaults to true.
 */
package com.example.a44sim.data.model

data class BannerDto(
    val id: String = "",
    val image: String = "",
    val link: String? = "",
    val alt: String? = "",
    val enabled: Boolean = true,
)
