/*
 * Maps a list index to the content type that the supplied function gives its SmsService.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsService

class ServicePickerContentType(
    private val contentType: (SmsService) -> Any?,
    private val items: List<SmsService>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
