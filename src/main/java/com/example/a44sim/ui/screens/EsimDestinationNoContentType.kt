package com.example.a44sim.ui.screens

/**
 * A content-type function that ignores its argument and always returns null.
 */
object EsimDestinationNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
