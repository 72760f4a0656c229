package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsService

// Default content type: every item shares the same (null) type.
object ServicePickerNoContentType : (SmsService) -> Nothing? {
    /**
     * The service is ignored, so all rows share one type.
     */
    override fun invoke(item: SmsService): Nothing? = null
}
