/*
 * Same index-to-key adapter: reads items[index], then applies key, so an out-of-range index
 * throws.
 */
package com.example.a44sim.ui.screens

class EsimPickerKeyForSecond(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
