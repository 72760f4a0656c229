/*
 * Draws one period chip for a lazy list. The pair at the given index supplies a key and a label.
 * The chip is highlighted when the view model's statsPeriod equals that key, and a tap passes the
 * key on through a StatisticsPeriodAction.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

internal class PeriodChipContent(
    private val items: List<Pair<String, String>>,
    private val viewModel: AppViewModel,
    private val colors: SimColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val (key, label) = items[index]
        // For example, with statsPeriod "week" and the pair ("week", label), the chip gets the
        // accent fill, accent border and bold accent text.
        val selected = viewModel.statsPeriod == key
        // Keyed on viewModel and key, so the same click handler survives recompositions and is
        // rebuilt only when either one changes.
        val function = remember(viewModel, key) { StatisticsPeriodAction(viewModel, key) }
        // Clip comes before background so the fill follows the rounded corners, and clickable
        // comes before padding so the padded area also takes taps.
        val modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (selected) colors.accentSurface else colors.surface2)
            .border(1.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(8.dp))
            .clickable(onClick = function)
            .padding(horizontal = 9.dp, vertical = 5.dp)
        Box(modifier, contentAlignment = Alignment.TopStart) {
            Text(label, color = if (selected) colors.accent else colors.text, fontSize = 11.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
