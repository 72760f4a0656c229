/*
 * Zero-argument click callback that passes its stored destination to the view model's
 * pickEsimDestination each time it is invoked.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.ui.viewmodel.AppViewModel

/** Tap handler that picks an eSIM destination. */
internal class EsimDestinationClick(
    private val viewModel: AppViewModel,
    private val dest: EsimDestination
) : () -> Unit {

    override fun invoke() {
        viewModel.pickEsimDestination(dest)
    }
}
