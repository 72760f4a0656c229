package com.example.a44sim.ui.screens

import kotlin.jvm.internal.Lambda

/** Default lambda that yields no value for any item. */
object EsimPickerDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
