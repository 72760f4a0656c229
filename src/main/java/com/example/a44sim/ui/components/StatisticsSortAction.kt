/*
 * A no-argument callback that writes its fixed sort key into the view model's statsSortBy.
 */
package com.example.a44sim.ui.components

import com.example.a44sim.ui.viewmodel.AppViewModel

/** Смена критерия сортировки статистики. */
internal class StatisticsSortAction(
    private val viewModel: AppViewModel,
    private val sortKey: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.statsSortBy = sortKey
    }
}
