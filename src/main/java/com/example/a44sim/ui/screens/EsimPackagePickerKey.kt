/*
 * Returns the key function's result for the item at a lazy-list index.
 */
package com.example.a44sim.ui.screens

internal class EsimPackagePickerKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
