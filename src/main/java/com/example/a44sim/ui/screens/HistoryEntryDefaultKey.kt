/*
 * Key function that returns null for every item, whatever the argument.
 */
package com.example.a44sim.ui.screens

internal object HistoryEntryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
