/*
 * Key function that ignores its item and always returns null.
 */
package com.example.a44sim.ui.components

internal class NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
