/*
 * Adapts a per-country content-type function into an index lookup over a fixed list.
 */
package com.example.a44sim.ui.screens

class CountryPickerContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
