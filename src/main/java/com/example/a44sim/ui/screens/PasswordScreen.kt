/*
 * Collects the current, new and confirmation passwords in three masked fields and hands them to
 * changePassword, while the button reflects isChangingPassword and the success lambda returns to
 * the previous screen.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

/** Change password: current, new and confirm; on success the screen goes back. */
@Composable
fun PasswordScreen(viewModel: AppViewModel) {
    val sim = LocalSimColors.current
    // rememberSaveable keeps the typed values across configuration changes such as rotation; each
    // field starts empty.
    var current by rememberSaveable { mutableStateOf("") }
    var next by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(sim.bg)) {
        SubHeader("Change password", viewModel)
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AuthField(current, { current = it }, "Current password", isPassword = true)
            AuthField(next, { next = it }, "New password", isPassword = true)
            AuthField(confirm, { confirm = it }, "Confirm new password", isPassword = true)
            PrimaryButton("Change password", viewModel.isChangingPassword) {
                // No check happens here; the three values go over as typed, and back() runs only
                // if changePassword calls the lambda.
                viewModel.changePassword(current, next, confirm) { viewModel.back() }
            }
        }
    }
}
