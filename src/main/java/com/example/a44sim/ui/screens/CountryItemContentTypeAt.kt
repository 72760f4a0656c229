/*
 * Maps a list index to a content type by applying contentType to the country at items[index].
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsCountry

internal class CountryItemContentTypeAt(
      private val contentType: (Any) -> Any?,
      private val items: List<SmsCountry>,
    ) : (Int) -> Any? {
      override fun invoke(index: Int): Any? = contentType(items[index])
    }
