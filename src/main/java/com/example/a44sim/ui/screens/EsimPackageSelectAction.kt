/*
 * A click handler that writes its fixed row index into the view model's selectedPackageIndex.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Selects the package row at [index]. */
internal class EsimPackageSelectAction(
    private val viewModel: AppViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        viewModel.selectedPackageIndex = index
    }
}
