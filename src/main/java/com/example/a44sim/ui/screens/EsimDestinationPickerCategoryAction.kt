package com.example.a44sim.ui.screens

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Tap handler of an eSIM category chip: selects the chip's category. */
internal class EsimDestinationPickerCategoryAction(private val viewModel: AppViewModel, private val title: String) : () -> Unit {
    private val click = EsimCategoryClick(viewModel, title)
    override fun invoke() = click()
}
