/*
 * Shows one HistoryRecord in an alert dialog as label and value rows under a header with a flag or
 * service logo. The number and service name pass through the Formatters masking helpers, driven by
 * the view model's maskNumbers and maskServices flags. The two buttons at the bottom flip those
 * flags, so the rows and header redraw at once. Closing by button or by tapping outside sets
 * selectedHistoryItem to null.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.components.ServiceLogo
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel
import com.example.a44sim.util.Formatters

/**
 * Details of one history record (viewModel.selectedHistoryItem): number, service, country,
 * status, amount, time and order id, with copy, the list's masking switches and close.
 */
@Composable
fun HistoryDetailDialog(record: HistoryRecord, viewModel: AppViewModel) {
    val sim = LocalSimColors.current
    val context = LocalContext.current
    val close = { viewModel.selectedHistoryItem = null }
    // Formatters gets the negated switch, so maskNumbers true passes false. Country falls back
    // from name to code to a dash, and an empty order id shows as a dash.
    val fields = listOf(
        "Number" to Formatters.maskNumber(record.number, !viewModel.maskNumbers),
        "Service" to Formatters.maskService(record.serviceName, !viewModel.maskServices),
        "Country" to (record.countryName ?: record.countryCode ?: "—"),
        "Status" to record.status,
        "Amount" to viewModel.formatPrice(record.amount),
        "Time" to record.whenTime,
        "Order ID" to record.id.ifEmpty { "—" },
    )
    // The dismiss slot holds Copy rather than a cancel action; it copies record.number as stored,
    // unmasked, whatever the masking switch shows.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close", color = sim.muted) } },
        dismissButton = {
            TextButton(onClick = { viewModel.copyText(context, "number", record.number, viewModel.t("common.copied")) }) { Text(viewModel.t("common.copy"), color = sim.accent) }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // eSIM records show a flag keyed by countryCode, or by serviceKey when there is no
                // code; any other type shows the service logo.
                if (record.type == "esim") CountryFlagBadge(record.flagUrl, record.countryCode ?: record.serviceKey, width = 34.dp, height = 26.dp)
                else ServiceLogo(record.iconUrl, record.serviceKey, size = 34.dp)
                Text(Formatters.maskService(record.serviceName, !viewModel.maskServices), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = sim.text)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                fields.forEach { (label, value) ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(label, fontSize = 13.sp, color = sim.muted)
                        // Values are end-aligned with 12dp of start padding, so a long value keeps
                        // a gap from its label.
                        Text(value, fontSize = 13.sp, color = sim.text, fontFamily = appMonoFont, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End, modifier = Modifier.padding(start = 12.dp))
                    }
                }
                HorizontalDivider(thickness = 1.dp, color = sim.border)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button flips one view-model flag, and its label names what the next tap
                    // will do.
                    TextButton(onClick = { viewModel.maskNumbers = !viewModel.maskNumbers }) {
                        Text(if (viewModel.maskNumbers) "Show numbers" else "Hide numbers", fontSize = 12.5.sp, color = sim.accent)
                    }
                    TextButton(onClick = { viewModel.maskServices = !viewModel.maskServices }) {
                        Text(if (viewModel.maskServices) "Show services" else "Hide services", fontSize = 12.5.sp, color = sim.accent)
                    }
                }
            }
        },
        containerColor = sim.surface,
        shape = RoundedCornerShape(18.dp)
    )
}
