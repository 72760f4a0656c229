/*
 * Returns null for any item and ignores its argument entirely.
 */
package com.example.a44sim.ui.screens

internal object CountryItemNullType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
