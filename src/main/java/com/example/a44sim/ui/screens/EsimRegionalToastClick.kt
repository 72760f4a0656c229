package com.example.a44sim.ui.screens

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Toast shown when the user taps a regional bundle row. */
internal class EsimRegionalToastClick(
    private val viewModel: AppViewModel
) : () -> Unit {

    /**
     * Only shows a toast; tapping a regional row selects nothing.
     */
    override fun invoke() {
        viewModel.showToast("Regional bundles coming in v2.5")
    }
}
