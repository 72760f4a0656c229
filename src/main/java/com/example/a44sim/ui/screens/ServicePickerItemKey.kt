/*
 * Maps a list index to the key that the supplied function gives that SmsService.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsService

class ServicePickerItemKey(
    private val key: (SmsService) -> Any,
    private val items: List<SmsService>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
