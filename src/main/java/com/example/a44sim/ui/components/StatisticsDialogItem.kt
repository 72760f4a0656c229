package com.example.a44sim.ui.components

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

/**
 * One selectable sort chip per entry in items; each pair is a sort key and its displayed label.
 */
private class StatisticsDialogItem(
    private val items: List<Pair<String, String>>,
    private val viewModel: AppViewModel,
    private val colors: SimColors
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must lie within items, or this throws.
        val (sortKey, label) = items[index]
        // Every chip whose key matches the current sort highlights, so duplicate keys would light
        // up together.
        val isSelected = viewModel.statsSortBy == sortKey
        val shape = RoundedCornerShape(8.dp)
        // Keyed on viewModel and sortKey, so the click lambda stays the same across recompositions
        // until either changes.
        val onClick = remember(viewModel, sortKey) { { viewModel.statsSortBy = sortKey } }
        // Clip comes first so the background and click ripple follow the rounded corners; padding
        // comes last so it counts as touch area.
        Box(
            modifier = Modifier
                .clip(shape)
                .background(if (isSelected) colors.accentSurface else colors.surface2)
                .border(1.dp, if (isSelected) colors.accent else colors.border, shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 9.dp, vertical = 5.dp)
        ) {
            Text(
                label,
                color = if (isSelected) colors.accent else colors.text,
                fontSize = 11.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
