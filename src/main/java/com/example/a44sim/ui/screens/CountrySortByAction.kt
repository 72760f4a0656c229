/*
 * Invoking it sets the view model's countrySortBy to the key string captured at construction.
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.ui.viewmodel.AppViewModel

internal class CountrySortByAction(private val viewModel: AppViewModel, private val key: String) :
      () -> Unit {
      override fun invoke() { viewModel.countrySortBy = key }
    }
