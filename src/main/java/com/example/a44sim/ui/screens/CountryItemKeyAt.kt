/*
 * Maps a list index to a key by applying key to items[index], so indices outside the list throw.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsCountry

internal class CountryItemKeyAt(
      private val key: (Any) -> Any,
      private val items: List<SmsCountry>,
    ) : (Int) -> Any {
      override fun invoke(index: Int): Any = key(items[index])
    }
