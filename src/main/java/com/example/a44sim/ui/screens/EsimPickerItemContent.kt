/*
 * Returns the item lambda for a lazy list of regional bundles, drawing the bundle at the given
 * index as a rounded, bordered card row. The index is read straight from items, so an index
 * outside the list throws. The modifier order matters: shadow comes before clip so the shadow is
 * drawn outside the rounded shape, and clip comes before background so the fill follows the 16.dp
 * corners. Tapping anywhere on the row runs an EsimRegionalToastClick remembered per viewModel,
 * which shows a toast rather than choosing the bundle.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

import com.example.a44sim.data.model.RegionalBundle
import com.example.a44sim.ui.theme.AppMonoFont
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

/** Renders one regional bundle row. */
fun esimPickerItemContent(
    items: List<RegionalBundle>,
    colors: SimColors,
    viewModel: AppViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val bundle = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(16.dp), clip = false)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .clickable(onClick = remember(viewModel) { EsimRegionalToastClick(viewModel) })
            .padding(16.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column all the width left after the spacer and price, so long names
        // and subtitles are cut with an ellipsis instead of pushing the price out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = bundle.name,
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = bundle.sub,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.muted,
                fontSize = 12.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Fixed gap that keeps the price apart from the truncated text column.
        Spacer(Modifier.width(12.dp))
        // Unweighted, so the price is measured at its natural width before the column takes the
        // rest.
        Text(
            text = "from " + viewModel.formatPrice(bundle.fromPrice),
            color = colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppMonoFont,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
