/*
 * Draws one pill-shaped destination chip inside a lazy list. The item at the given index is
 * unpacked as a Triple of title, optional drawable id and label. Its title is compared with the
 * view model's esimCategory to pick selected or unselected colours and weight. Tapping the chip
 * runs an EsimDestinationPickerCategoryAction built from the view model and that title.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

internal class EsimDestinationPickerItemContent(
    private val items: List<Any?>,
    private val viewModel: AppViewModel,
    private val colors: SimColors
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Triples, or this cast throws ClassCastException. A non-String first or
        // third component, or a non-Int second one, fails on the casts that follow.
        val item = items[index] as Triple<*, *, *>
        val title = item.first as String
        val icon = item.second as Int?
        val label = item.third as String
        // Selection is an exact string match on the title, so two items with the same title are
        // highlighted together.
        val isSelected = viewModel.esimCategory == title
        // Keyed on viewModel and title, so one action instance is kept across recompositions and
        // rebuilt only when either of them changes.
        val onClick = remember(viewModel, title) {
            EsimDestinationPickerCategoryAction(viewModel, title)
        }
        // A 999.dp radius is larger than half of any chip height, which gives fully round ends.
        // Clip comes before background so the fill stays inside that shape. Clickable comes before
        // padding so the padded area also takes taps.
        val rowModifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (isSelected) colors.accentSurface else colors.surface)
            .border(1.dp, if (isSelected) colors.accent else colors.border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null drawable id the chip shows only text. Otherwise the label also serves as
            // the icon's content description.
            if (icon != null) {
                Image(
                    painter = painterResource(icon),
                    contentDescription = label,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 6.dp)
                )
            }
            Text(
                label,
                color = if (isSelected) colors.accent else colors.muted,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
