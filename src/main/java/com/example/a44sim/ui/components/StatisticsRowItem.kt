/*
 * Renders one tappable statistics row for a country and operator, taking its row data, colours,
 * view model and service from the constructor and its position from the index passed to invoke.
 * The row shows a flag, the country and operator names with the stock count, a colour-coded
 * delivery-rate badge and the price. A tap sends a purchase request to the view model when the row
 * has stock; otherwise it asks the view model to navigate to that country's list.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * A single row inside the lazy list of StatisticsDialog.
 * Shows: country flag, name, operator, stock count, delivery-rate badge,
 * price, and an "Order →" call-to-action.
 */
class StatisticsRowItem(
    private val items: List<StatsRow>,
    private val colors: SimColors,
    private val viewModel: AppViewModel,
    private val service: SmsService,
) {
    /**
     * Called once per lazy-list item; index must lie within items, or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]

        // The whole row is the click target, so the "Order →" label below needs no handler of its
        // own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface2)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(
                    onClick = remember(viewModel, row, service) {
                        {
                            // The click lambda is remembered against viewModel, row and service,
                            // so it is rebuilt only when one of them changes. At least one unit in
                            // stock leads to a purchase request: available 3 runs StatisticsRowAction,
                            // while 0 opens the country list instead.
                            if (row.available >= 1) {
                                // The row's own action closes the sheet and orders from the row's
                                // country and operator.
                                StatisticsRowAction(viewModel, row, service)()
                            } else {
                                viewModel.dismissStats()
                                viewModel.pickSmsService(service)
                            }
                        }
                    }
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ── Flag + Country / Operator / Stock ──────────────────────
            CountryFlagBadge(flagUrl = row.flagUrl, countryCode = row.countryCode, width = 28.dp, height = 20.dp, shape = RoundedCornerShape(4.dp))

            // Weight 1 gives this column the width left over by the flag, badge and price, so a
            // long name is cut with an ellipsis and does not push them aside.
            Column(modifier = Modifier.weight(1f)) {
                Text(row.countryName, color = colors.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(modifier = Modifier.padding(top = 1.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The operator name is weighted too, so it shrinks first and the stock count
                    // stays readable.
                    Text(row.operatorName, color = colors.muted, fontSize = 11.sp, fontFamily = appMonoFont, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text("·", color = colors.muted, fontSize = 11.sp)
                    // "%,d" adds the default locale's grouping, so 12345 is shown as "12,345
                    // stock".
                    Text("%,d stock".format(row.available), color = colors.muted, fontSize = 11.sp, fontFamily = appMonoFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // ── Delivery-rate badge ─────────────────────────────────────
            val rate = row.deliveryRate ?: 0.0
            // Thresholds are checked from the highest down: 92.5 is green, 65 is amber, and 30, or
            // a null rate taken as 0, is muted.
            val rateColor = when {
                rate >= 80.0 -> Color(0xFF22C55E)
                rate >= 50.0 -> Color(0xFFF59E0B)
                else -> colors.muted
            }
            // The badge uses the rate colour at 15% alpha for its fill and 30% for its border,
            // which keeps the text the strongest part.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(rateColor.copy(alpha = 0.15f))
                    .border(1.dp, rateColor.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            ) {
                // toInt truncates, so 87.9 shows as "87%", and a zero or missing rate shows a
                // dash.
                Text(
                    text = if (rate > 0.0) "${rate.toInt()}%" else "—",
                    color = rateColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = appMonoFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // ── Price + Order CTA ──────────────────────────────────────
            Column(horizontalAlignment = Alignment.End) {
                // The price is formatted to two decimals after a literal dollar sign, so 4.5 shows
                // as "$4.50".
                Text(
                    text = "$%.2f".format(row.price),
                    color = colors.accent,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = appMonoFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This line is a visual cue only, because the row's clickable handles the tap.
                Text("Order →", color = colors.accent, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
