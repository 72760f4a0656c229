package com.example.a44sim.ui.screens

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Tap handler of a country sort chip: applies the chip's sort key. */
internal class CountrySelectAction(private val viewModel: AppViewModel, private val code: String) : () -> Unit {
    private val sortBy = CountrySortByAction(viewModel, code)
    override fun invoke() = sortBy()
}
