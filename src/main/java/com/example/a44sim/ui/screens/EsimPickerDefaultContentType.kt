package com.example.a44sim.ui.screens

import kotlin.jvm.internal.Lambda

/** Default lambda that yields no value for any item. */
object EsimPickerDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    /**
     * Ignores its argument; every item shares the same null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
