/*
 * Adapts an item-based content-type function so callers pass a list index instead.
 */
package com.example.a44sim.ui.components

internal class IndexedContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
