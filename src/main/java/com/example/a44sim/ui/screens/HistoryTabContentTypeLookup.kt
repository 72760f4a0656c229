/*
 * Turns a per-item content-type function into an index lookup by passing items[index] to it.
 */
package com.example.a44sim.ui.screens

internal class HistoryTabContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
