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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

// Filter chip for one history tab; clicking it selects that tab as the history filter.
private class HistoryTabItem(
    private val tabs: List<*>,
    private val viewModel: AppViewModel,
    private val colors: SimColors
) {


    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element is not a non-null String.
        val tab: String = tabs[index] as String
        // Plain string equality, so duplicate tab labels would all show as selected.
        val isSelected = viewModel.historyFilter == tab
        val chipBg = if (isSelected) 
            colors.accentSurface
        
        else 
            colors.surface
        
        val chipBorder = if (isSelected) 
            colors.accent
        
        else 
            colors.border
        
        // A selected chip uses the accent colour for both border and text.
        val chipText = if (isSelected) 
            colors.accent
        
        else 
            colors.text
        
        // The 999.dp radius is far more than half the chip height, so the ends are fully round;
        // the border repeats it to match the clip.
        Box(
            modifier = Modifier.clip(RoundedCornerShape(999.dp))
                .background(color = chipBg)
                .border(width = 1.dp, color = chipBorder, shape = RoundedCornerShape(999.dp))
                .clickable(onClick = ({
                    // Runs even when this tab is already selected, passing the same value again.
                    viewModel.historyFilter = tab
                }))
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart,
            content = ({
                Text(text = tab, color = chipText, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }))
    }
}
