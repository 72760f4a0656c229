/*
 * Turns an index into the key computed for that item.
 */
package com.example.a44sim.ui.screens

internal class ItemKeyAt<T>(
  private val key: (T) -> Any,
  private val items: List<T>
): Function1<Int, Any?> {
  override operator fun invoke(it: Int): Any? =
    key(items[it])
}
