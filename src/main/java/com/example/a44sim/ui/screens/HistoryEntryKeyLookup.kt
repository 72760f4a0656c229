/*
 * Turns a per-item key function into an index lookup by passing items[index] to it.
 */
package com.example.a44sim.ui.screens

internal class HistoryEntryKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(
            items[index]
        )
    }
}
