/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.a44sim.ui.screens

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
