/*
 * Renders one row of a purchase history list in Compose from a HistoryRecord picked by index out
 * of a shared list. The instance holds the list, the view model and the color set, and calling it
 * with an index lays out three parts: a leading icon group, a title block and a right-aligned
 * price and status column. The view model supplies the language choice and price formatting.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.HistoryRecord
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.components.ServiceLogo
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

class HistoryItemContent(
    private val items: List<Any?>,
    private val viewModel: AppViewModel,
    private val colors: SimColors,
) {
    @Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        // Any element that is not a HistoryRecord, including null, throws ClassCastException here,
        // so callers must only pass indexes that point at records; an out-of-range index fails one
        // line earlier.
        val record = item as HistoryRecord
        // Free, cancelled or expired orders are shown as refunded instead of a charge
        val isRefunded = record.amount == 0.0 || record.status == "cancelled" || record.status == "expired"
        // Charges are prefixed with the Unicode minus sign rather than a hyphen, so an amount of
        // 2.5 reads as that sign followed by formatPrice(2.5); refunded rows show a word instead,
        // chosen by isBangla.
        val priceText = if (isRefunded) (if (viewModel.isBangla) "ফেরত" else "refunded") else "\u2212" + viewModel.formatPrice(record.amount)
        // Refunds use the success color so they stand apart from charges.
        val priceColor = if (isRefunded) colors.success else colors.text
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.surface).border(1.dp, colors.border, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // eSIM rows show a single larger flag keyed by serviceKey; every other type pairs the
            // service logo with a smaller flag keyed by countryCode, falling back to an empty key
            // when that is null.
            if (record.type == "esim") {
                CountryFlagBadge(flagUrl = record.flagUrl, serviceKey = record.serviceKey, size = 34.dp, height = 26.dp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ServiceLogo(iconUrl = record.iconUrl, serviceKey = record.serviceKey, size = 32.dp, shape = RoundedCornerShape(8.dp))
                    CountryFlagBadge(flagUrl = record.flagUrl, serviceKey = record.countryCode ?: "", size = 24.dp, height = 18.dp, shape = RoundedCornerShape(4.dp))
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Weight with fill set to false lets the name and country share the row, each
                    // shrinking and ellipsizing only when together they overflow.
                    Text(text = record.serviceName, modifier = Modifier.weight(1f, fill = false), color = colors.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The country suffix is dropped when null or empty, so no stray dot appears.
                    if (!record.countryName.isNullOrEmpty()) {
                        Text(text = "\u00B7 " + record.countryName, modifier = Modifier.weight(1f, fill = false), color = colors.muted, fontWeight = FontWeight.Normal, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Text(text = record.number + " \u00B7 " + record.whenTime, color = colors.muted, fontFamily = appMonoFont, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(text = priceText, color = priceColor, fontWeight = FontWeight.Bold, fontSize = 13.sp, fontFamily = appMonoFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The raw status string is shown as stored, the same value the refund check
                // compares against.
                Text(text = record.status, color = colors.muted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}
