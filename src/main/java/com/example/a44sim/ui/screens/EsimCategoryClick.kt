package com.example.a44sim.ui.screens

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Tap handler that selects an eSIM category. */
internal class EsimCategoryClick(
    private val viewModel: AppViewModel,
    private val catKey: String
) : () -> Unit {

    /**
     * Forwards the key captured at construction, so every tap repeats the same call.
     */
    override fun invoke() {
        viewModel.esimCategory = catKey
    }
}
