/*
 * A key function that returns null for every item it is given.
 */
package com.example.a44sim.ui.screens

internal object EsimPackagePickerNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
