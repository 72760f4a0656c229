/*
 * A click callback that hands its captured SmsService to the view model's pickSmsService each time
 * it runs.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsService
import com.example.a44sim.ui.viewmodel.AppViewModel

internal class ServiceSelectAction(
    private val viewModel: AppViewModel,
    private val service: SmsService,
) : () -> Unit {
    override fun invoke() {
        viewModel.pickSmsService(service)
    }
}
