/*
 * Banner whose link and alt are non-null and default to empty strings.
 */
package com.example.a44sim.data.model

data class BannerItem(
    val id: String,
    val imageUrl: String,
    val link: String = "",
    val alt: String = "",
)
