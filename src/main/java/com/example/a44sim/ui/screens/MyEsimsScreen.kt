/*
 * Shows the eSIMs held in the view model's myEsims as a list of cards and loads them when the
 * screen enters composition. The open part of a card, ExpandedEsimContent, can put an eSIM into
 * esimToRefund. That state lives in MyEsimsScreen, which shows a confirm dialog for it and calls
 * refundMyEsim only after the user confirms. Which card is open is tracked by id in
 * expandedEsimId, and that state is shared with the row content. Texts come from viewModel.t and
 * colours from LocalSimColors.
 */
package com.example.a44sim.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

@Composable
fun MyEsimsScreen(viewModel: AppViewModel) {
    val colors = LocalSimColors.current
    val context = LocalContext.current
    // Holds the id of the open card, or null when all cards are closed; remember keeps it only
    // while this screen stays in composition, so it resets when the screen is left.
    val expandedEsimId = remember { mutableStateOf<String?>(null) }
    // Holds the eSIM that waits for refund confirmation; a non-null value shows the dialog below
    // and null hides it.
    val esimToRefund = remember { mutableStateOf<MyEsim?>(null) }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadMyEsims() }
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        SubHeader(viewModel.t("esim.myTitle"), viewModel, showBack = viewModel.canGoBack(), showBalance = true)
        val list = viewModel.myEsims
        // The row content receives both states, so a card opened or a refund requested there is
        // what this screen reads.
        val card = MyEsimsScreenItemContent(list, colors, expandedEsimId, viewModel, context, esimToRefund)
        LazyColumn(
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With no eSIMs, one item shows either the spinner while isMyEsimsLoading is true or
            // the empty-state texts; a non-empty list is shown even while loading.
            if (list.isEmpty()) item {
                if (viewModel.isMyEsimsLoading) SimSpinner(colors) else Column(
                    Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(viewModel.t("esim.myEmpty"), color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(viewModel.t("esim.myEmptyBody"), color = colors.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            // One item per eSIM, drawn by card with the item's index in list.
            items(list.size) { with(card) { invoke(it) } }
        }
    }
    // Confirming passes the eSIM's position in the current myEsims list, found by equality, and
    // then clears the state; dismissing or choosing Keep only clears it, so nothing is refunded.
    esimToRefund.value?.let { esim ->
        AlertDialog(
            onDismissRequest = { esimToRefund.value = null },
            title = { Text(viewModel.t("esim.refundConfirmTitle"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = colors.text) },
            text = { Text(viewModel.t("esim.refundConfirm"), color = colors.muted, fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.refundMyEsim(viewModel.myEsims.indexOf(esim))
                    esimToRefund.value = null
                }) { Text(viewModel.t("esim.refundDo"), color = colors.danger, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { esimToRefund.value = null }) { Text(viewModel.t("esim.refundKeep"), color = colors.muted) }
            },
            containerColor = colors.surface,
            shape = RoundedCornerShape(18.dp)
        )
    }
}

/** The open part of an eSIM card: details, activation code, links and the refund request. */
@Composable
fun ExpandedEsimContent(
    colors: SimColors,
    esim: MyEsim,
    viewModel: AppViewModel,
    context: Context,
    isRefunded: Boolean,
    esimToRefund: MutableState<MyEsim?>
) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SimLabelValue(viewModel.t("esim.confirmData"), "${esim.leftData} / ${esim.totalData}", colors)
        LinearProgressIndicator(
            progress = { esim.progressPct },
            modifier = Modifier.fillMaxWidth(),
            color = colors.accent,
            trackColor = colors.surface2
        )
        SimLabelValue(viewModel.t("esim.confirmValidity"), esim.expires, colors)
        // Optional fields draw nothing when null: the ICCID, the activation code with its copy
        // box, and each link button.
        esim.iccid?.let { SimLabelValue("ICCID", it, colors) }
        esim.activationCode?.let { code ->
            Text(viewModel.t("esim.manualCode"), color = colors.muted, fontSize = 12.sp)
            // Tapping the box copies the code under the label "activation code" and passes the
            // translated copied text.
            EsimCodeBox(code, colors) { viewModel.copyText(context, "activation code", code, viewModel.t("common.copied")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            esim.manageUrl?.let { url ->
                TextButton(onClick = { viewModel.openUrl(context, url) }) { Text(viewModel.t("esim.manage"), color = colors.accent, fontSize = 13.sp) }
            }
            esim.qrCodeUrl?.let { url ->
                TextButton(onClick = { viewModel.openUrl(context, url) }) { Text("QR code ↗", color = colors.accent, fontSize = 13.sp) }
            }
        }
        // eSIMs that are not refundable or are already refunded get no button. Tapping only stores
        // the eSIM in esimToRefund, which opens the confirm dialog in MyEsimsScreen; no refund
        // starts here.
        if (esim.refundable && !isRefunded) {
            OutlinedButton(onClick = { esimToRefund.value = esim }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text(viewModel.t("esim.refund"), color = colors.danger, fontSize = 13.sp)
            }
            // The eSIM's own refund note wins; the translated default is used only when it is
            // null.
            Text(esim.refundNote ?: viewModel.t("esim.refundNote"), color = colors.muted, fontSize = 11.5.sp)
        }
    }
}
