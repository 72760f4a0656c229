/*
 * Renders the app shell from one AppViewModel, which supplies the theme flag, the current screen
 * key, the overlay flags and the toast text. A string key picks which screen composable is shown,
 * with a fade between them, and several step keys share one screen composable. A lifecycle
 * observer starts live refresh on start and stops it on stop or when it leaves composition. The
 * bottom bar, support button, dialogs and toast are stacked in one Box, and their bottom offsets
 * depend on whether the bar is visible.
 */
package com.example.a44sim

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.a44sim.ui.components.AppBottomBar
import com.example.a44sim.ui.components.FloatingLiveSupportButton
import com.example.a44sim.ui.components.LiveSupportDialog
import com.example.a44sim.ui.components.StatisticsDialog
import com.example.a44sim.ui.components.ToastBanner
import com.example.a44sim.ui.screens.AuthScreen
import com.example.a44sim.ui.screens.EsimScreen
import com.example.a44sim.ui.screens.HistoryScreen
import com.example.a44sim.ui.screens.HomeScreen
import com.example.a44sim.ui.screens.MyEsimsScreen
import com.example.a44sim.ui.screens.PasswordScreen
import com.example.a44sim.ui.screens.ProfileScreen
import com.example.a44sim.ui.screens.SmsScreen
import com.example.a44sim.ui.screens.WalletScreen
import com.example.a44sim.ui.theme.AppTheme
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

@Composable
fun AppNavigation(viewModel: AppViewModel = viewModel()) {
    AppTheme(darkTheme = viewModel.isDarkTheme) {
        val lifecycleOwner = LocalLifecycleOwner.current
        // Live refresh follows the lifecycle of the hosting owner
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> viewModel.startLiveRefresh()
                    Lifecycle.Event.ON_STOP -> viewModel.stopLiveRefresh()
                    else -> Unit
                }
            }
            // addObserver replays events up to the current state, so an owner that is already
            // started delivers ON_START at once and refresh begins.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                // A removed observer gets no ON_STOP, so refresh is stopped here too, which covers
                // leaving composition while the owner is still started.
                viewModel.stopLiveRefresh()
            }
        }
        val sim = LocalSimColors.current
        val currentScreen = viewModel.currentScreen

        // Only these keys hide the bar, so "sms-active" hides it while "sms-cty" keeps it; the
        // same flag sets the overlay padding below.
        val showBottomBar = currentScreen !in listOf(
            "auth", "password", "sms-active", "esim-done"
        )
        val canGoBack = viewModel.canGoBack()

        // The handler is enabled only when the view model reports a previous screen; otherwise the
        // system back press goes to the next handler.
        BackHandler(enabled = canGoBack) {
            viewModel.back()
        }

        Box(Modifier.fillMaxSize().background(sim.bg)) {
            Scaffold(
                bottomBar = {
                    if (showBottomBar) {
                        AppBottomBar(currentScreen, { viewModel.navigateTab(it) }, viewModel.isBangla)
                    }
                },
                containerColor = sim.bg,
                contentColor = sim.text
            ) { innerPadding ->
                Box(Modifier.fillMaxSize().padding(innerPadding)) {
                    // The target is the raw key, so moving from "sms-cty" to "sms-svc" still fades
                    // even though both keys show SmsScreen; an unknown key falls back to
                    // HomeScreen.
                    AnimatedContent(
                        targetState = currentScreen,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "screen_nav"
                    ) { screen ->
                        when (screen) {
                            "home" -> HomeScreen(viewModel)
                            "auth" -> AuthScreen(viewModel)
                            "password" -> PasswordScreen(viewModel)
                            "sms-cty", "sms-svc", "sms-active" -> SmsScreen(viewModel)
                            "my-esims" -> MyEsimsScreen(viewModel)
                            "esim-cty", "esim-pkg", "esim-pay", "esim-done" -> EsimScreen(viewModel)
                            "wallet" -> WalletScreen(viewModel)
                            "profile" -> ProfileScreen(viewModel)
                            "history" -> HistoryScreen(viewModel)
                            else -> HomeScreen(viewModel)
                        }
                    }
                }
            }

            if (currentScreen != "auth") {
                // The 102dp bottom padding lifts the button above the bar when the bar is visible;
                // without the bar it drops to 32dp.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 16.dp, bottom = if (showBottomBar) 102.dp else 32.dp),
                    contentAlignment = Alignment.BottomEnd
                ) {
                    FloatingLiveSupportButton(onClick = { viewModel.showLiveSupportDialog = true })
                }
            }

            if (viewModel.showLiveSupportDialog) {
                // The dismiss lambda only clears the flag, which removes the dialog on the next
                // recomposition.
                LiveSupportDialog(viewModel) { viewModel.showLiveSupportDialog = false }
            }

            // The toast shows for as long as toastMessage is non-null, and it sits 80dp up when
            // the bar is visible.
            viewModel.toastMessage?.let { msg ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = if (showBottomBar) 80.dp else 24.dp),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    ToastBanner(msg)
                }
            }

            if (viewModel.showStatsSheet) {
                // Unlike LiveSupportDialog, this dialog gets no dismiss lambda; it is passed only
                // the view model.
                StatisticsDialog(viewModel)
            }
        }
    }
}
