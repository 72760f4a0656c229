/*
 * A no-argument callback that passes its fixed period key to the view model's changeStatsPeriod.
 */
package com.example.a44sim.ui.components

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Выбор периода статистики (клик по чипу). */
internal class StatisticsPeriodAction(
    private val viewModel: AppViewModel,
    private val periodKey: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.changeStatsPeriod(periodKey)
    }
}
