/*
 * A no-argument callback that calls into the view model in a fixed order: dismissStats first, then
 * the service assignment, then pickSmsCountry with a country built from the row.
 */
package com.example.a44sim.ui.components

import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Тап по строке статистики: закрываем модалку, выставляем сервис и выбираем
 * страну, собранную из данных строки.
 */
internal class StatisticsRowAction(
    private val viewModel: AppViewModel,
    private val row: StatsRow,
    private val service: SmsService,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissStats()
        // The row has no values for the third to fifth constructor arguments, so they get "", 0.0
        // and 0.
        val cty = SmsCountry(
            row.countryName,
            row.countryCode,
            "",
            0.0,
            0,
            row.countrySlug,
            row.operator,
            row.price,
            row.flagUrl,
            row.deliveryRate,
        )
        // This is set before pickSmsCountry runs, so that call already sees this row's service.
        viewModel.selectedSmsService = service
        viewModel.pickSmsCountry(cty)
    }
}
