/*
 * Adapts an item-based key function so callers pass a list index.
 */
package com.example.a44sim.ui.components

internal class IndexedKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
