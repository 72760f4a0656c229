/*
 * Builds one lazy-list entry as a clickable card. It looks up the entry by index in the shared
 * items list and casts it to EsimDestination. It then lays out a flag badge, a name-and-coverage
 * column and a starting price, using the colors and viewModel given at construction. The click
 * handler is made from the same viewModel and destination. DestinationItem needs a LazyItemScope
 * receiver, so it has to be called from inside a lazy list item block.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.theme.appMonoFont

// Card row for one destination in the eSIM destination list.
class EsimDestinationItem(
    private val items: List<Any?>,
    private val colors: com.example.a44sim.ui.theme.SimColors,
    private val viewModel: com.example.a44sim.ui.viewmodel.AppViewModel
)  {

@Composable
fun LazyItemScope.DestinationItem(index: Int) {
    // Every entry must be an EsimDestination. Any other type makes this cast throw
    // ClassCastException, and an index outside items throws as well.
    val destination = items[index] as EsimDestination
    // Keyed on viewModel and destination, so the same handler object is reused across
    // recompositions and rebuilt only when one of them changes.
    val onClick = remember(viewModel, destination) {
        EsimDestinationClick(viewModel, destination)
    }
    // Modifier order matters. The shadow comes before clip and uses clip = false, so it draws
    // outside the rounded shape. Clip precedes background, so the fill is rounded. Clickable
    // precedes padding, so a tap anywhere on the card, padding included, registers.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(16.dp), clip = false)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        CountryFlagBadge(
            logo = destination.logo,
            code = destination.code,
            width = 38.dp,
            height = 28.dp,
            shape = RoundedCornerShape(4.dp)
        )
        // weight(1f) gives this column the width that the badge and price column leave, so long
        // text ellipsizes instead of pushing the price aside.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = destination.name,
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A country count is shown when the tier is "global" or when countries > 1. For
            // example, countries = 5 and networks "X" give "5 countries · X". A non-global
            // destination with a single country shows only its networks.
            Text(
                text = if (destination.tier == "global" || destination.countries > 1) {
                    "${destination.countries} countries · ${destination.networks}"
                } else {
                    destination.networks
                },
                color = colors.muted,
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        // End alignment keeps the label and price flush right.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = "FROM",
                color = colors.muted,
                fontSize = 10.5.sp,
                letterSpacing = 0.6.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = viewModel.formatPrice(destination.fromPrice),
                color = colors.accent,
                fontFamily = appMonoFont,
                fontWeight = FontWeight.Bold,
                fontSize = 14.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
}
