/*
 * A function that ignores its argument and always returns null.
 */
package com.example.a44sim.ui.components

internal object SortItemsDefaultType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
