/*
 * Turns a per-item content-type function into a per-index one; an index outside items throws.
 */
package com.example.a44sim.ui.screens

import kotlin.jvm.internal.Lambda

class EsimPickerContentTypeFor(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
