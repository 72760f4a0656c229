/*
 * Invoking it passes the country captured at construction to the view model's pickSmsCountry
 * method.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.ui.viewmodel.AppViewModel

internal class PickCountryAction(private val viewModel: AppViewModel, private val country: SmsCountry) :
      () -> Unit {
      override fun invoke() = viewModel.pickSmsCountry(country)
    }
