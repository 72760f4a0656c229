/*
 * Draws one tappable row of an SMS country list: flag, name, dial code with stock count, an
 * optional success rate, and the effective price. The effective price is the country's own price
 * when positive, otherwise the service's price. The same rule is applied across the whole
 * countries list to pick one row for the LOWEST badge. A tap passes the country to a pick action
 * built from the view model, and taps are ignored while a number purchase is in progress.
 */
package com.example.a44sim.ui.screens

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.SmsCountry
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Declared on LazyItemScope, so callers invoke it from inside a lazy list item; countries should
 * be the list the rows come from, or the badge may fall on no shown row.
 */
@Composable
internal fun LazyItemScope.SmsCountryItem(
    item: SmsCountry,
    service: SmsService,
    countries: List<SmsCountry>,
    colors: SimColors,
    viewModel: AppViewModel
) {
    // A price of zero or below means the country has none of its own, e.g. actualPrice 0 with
    // service.price 2.5 gives 2.5.
    val actualPrice = if (item.actualPrice > 0) item.actualPrice else service.price
    // First country with the lowest effective price gets the badge
    val cheapestItem = countries.minByOrNull { if (it.actualPrice > 0) it.actualPrice else service.price }
    // Compared with ==, so the match depends on SmsCountry's equals; an empty list makes
    // cheapestItem null and no row gets the badge.
    val isCheapest = item == cheapestItem

    // clip comes before background and clickable so the fill and tap ripple follow the rounded
    // corners, and padding comes after clickable so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .clickable(enabled = !viewModel.isBuyingNumber) {
                // Builds the pick action for this country and invokes it at once on each tap.
                PickCountryAction(viewModel, item)()
            }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Flag
        CountryFlagBadge(
            flagUrl = item.flagUrl,
            code = item.code,
            size = 34.dp,
            radius = 26.dp
        )

        // Name + dial + stock + rate
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.weight(1f)
        ) {
            // The surrounding column takes weight(1f), so a long name is cut with an ellipsis
            // rather than squeezing the price column.
            Text(
                text = item.name,
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(top = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The %,d pattern adds grouping separators, e.g. 12345 shows as 12,345 in an
                // English locale.
                Text(
                    text = "${item.dialCode} · ${"%,d".format(item.available)} in stock",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontFamily = appMonoFont,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                val rate = item.rate
                // A null, zero or negative rate hides the whole rate segment.
                if (rate != null && rate > 0) {
                    // toInt drops any fraction, e.g. 72.9 shows as 72% rate; at 70 or above the
                    // text turns green, otherwise it uses the accent colour.
                    Text(
                        text = "· ${rate.toInt()}% rate",
                        color = if (rate >= 70) Color(0xFF22C55E) else colors.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = appMonoFont,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }

        // Price column
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            // Shows the effective price from above, formatted by the view model.
            Text(
                text = viewModel.formatPrice(actualPrice),
                color = colors.accent,
                fontWeight = FontWeight.Bold,
                fontSize = 14.5.sp,
                fontFamily = appMonoFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Only the row matching cheapestItem shows the badge; on a price tie minByOrNull keeps
            // the earliest in list order.
            if (isCheapest) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.accent)
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    // accentForeground is drawn on the accent-filled pill so the label contrasts
                    // with it.
                    Text(
                        text = "LOWEST",
                        color = colors.accentForeground,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
