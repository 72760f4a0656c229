/*
 * Turns a per-country key function into an index lookup for lazy-list keys.
 */
package com.example.a44sim.ui.screens

class CountryPickerItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
