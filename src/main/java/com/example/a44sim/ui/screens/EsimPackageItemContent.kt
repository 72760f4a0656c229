/*
 * Draws one eSIM package as a tappable card in a lazy list. A list position is mapped through
 * items to an index into viewModel.esimPackages. From that option and the destination's starting
 * price it shows data amount and days, price per GB with speed, and the total price. The card is
 * highlighted when that package index is the view model's selected one, and a tap hands the index
 * to EsimPackageSelectAction.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Holds everything one row needs, so a single instance can render any position by being invoked
 * with that position's index.
 */
internal class EsimPackageItemContent(
    private val items: List<Int>,
    private val viewModel: AppViewModel,
    private val destination: EsimDestination,
    private val colors: SimColors
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index is a list position, not a package index; both lookups throw if items lacks it or
        // its entry is outside esimPackages. With items = [3, 0], index 1 renders esimPackages[0].
        val packageIndex = items[index]
        val option = viewModel.esimPackages[packageIndex]
        // Selection compares package indices, so the highlight follows the package whatever list
        // position it sits at.
        val selected = viewModel.selectedPackageIndex == packageIndex
        val price = option.calculatePrice(destination.fromPrice)
        val perGb = option.perGbPrice(destination.fromPrice)
        // Shadow comes before clip, with clip = false, so it draws outside the rounded corners.
        // Clickable comes before padding, so the padded area is tappable as well.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(if (selected) 4.dp else 2.dp, RoundedCornerShape(16.dp), clip = false)
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) colors.accentSurface else colors.surface)
                .border(1.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(16.dp))
                .clickable(onClick = EsimPackageSelectAction(viewModel, packageIndex))
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column only the width the price text leaves over, so long
            // details are ellipsized rather than pushing the price off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Bottom alignment sets the 14sp days text on the same lower edge as the 20sp data
                // figure, lifted by its 1dp bottom padding.
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "${option.dataGb} GB",
                        color = colors.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = appMonoFont,
                        letterSpacing = (-0.02).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = "/ ${option.days} days",
                        color = colors.muted,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(bottom = 1.dp)
                    )
                }
                Text(
                    text = "${viewModel.formatPrice(perGb)} per GB · ${option.speed()}",
                    color = colors.muted,
                    fontSize = 12.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            // Total price in accent colour, kept at natural width beside the weighted column.
            Text(
                text = viewModel.formatPrice(price),
                color = colors.accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appMonoFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
