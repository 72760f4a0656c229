package com.example.a44sim.ui.screens

// Default content type: every item shares the same (null) type.
object CountryPickerNoContentType : (Pair<String, String>) -> Nothing? {
    /**
     * The item is ignored, so every row gets one shared type.
     */
    override fun invoke(item: Pair<String, String>): Nothing? = null
}
