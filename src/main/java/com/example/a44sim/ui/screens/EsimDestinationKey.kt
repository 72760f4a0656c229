package com.example.a44sim.ui.screens

/**
 * Turns an item-to-key function into an index-to-key function over the given items list.
 */
class EsimDestinationKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
