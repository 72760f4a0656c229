/*
 * Turns an index into the content type of the item at that index.
 */
package com.example.a44sim.ui.screens

internal class ItemContentTypeAt<T>(
  private val contentType: (T) -> Any,
  private val items: List<T>
): Function1<Int, Any?> {

  override operator fun invoke(it: Int): Any? =
    contentType(items[it])
}
