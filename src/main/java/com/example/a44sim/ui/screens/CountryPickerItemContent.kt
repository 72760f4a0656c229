/*
 * Draws one country entry of a lazy list as a pill-shaped chip, found by index in the list it was
 * built with. The chip counts as selected when the view model's countrySortBy equals the entry's
 * code, and that switches background, border, text color and weight to accent styling. Tapping
 * runs a CountrySelectAction for that code.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

class CountryPickerItemContent(
    private val items: List<Pair<String, String>>,
    private val viewModel: AppViewModel,
    private val colors: SimColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each pair is read as (code, label): the code is matched against the selection and the
        // label is the text shown.
        val (code, label) = items[index]
        // Plain string equality, so code "DE" matches countrySortBy "DE" but not "de".
        val selected = viewModel.countrySortBy == code

        // The 999.dp radius is larger than half the chip's height, so the corners clamp to a full
        // pill. The same shape goes to both clip and border, so the outline follows the clipped
        // edge.
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) colors.accentSurface else colors.surface)
                    .border(1.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(999.dp))
                    .clickable(
                        onClick = remember(viewModel, code) { CountrySelectAction(viewModel = viewModel, code = code) },
                    ).padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            // One line with an ellipsis keeps long labels from wrapping, so every chip stays the
            // same height.
            Text(
                text = label,
                color = if (selected) colors.accent else colors.muted,
                fontSize = 11.5.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
