/*
 * Maps a list index to the key of the item at that index.
 */
package com.example.a44sim.ui.screens

class EsimPickerKeyFor(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
