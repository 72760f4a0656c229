/*
 * Maps a lazy-list index to the content type of the package item there.
 */
package com.example.a44sim.ui.screens

internal class EsimPackagePickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
