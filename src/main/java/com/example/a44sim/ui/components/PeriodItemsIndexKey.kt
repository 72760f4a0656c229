/*
 * Turns an item-based key function into an index-based one by reading items[index] first.
 */
package com.example.a44sim.ui.components

internal class PeriodItemsIndexKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
