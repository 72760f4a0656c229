/*
 * Renders one rounded, clickable category chip for the item at a given index. Each item is a
 * triple of key, optional drawable resource id and label. The chip counts as selected when its key
 * equals viewModel.esimCategory, which switches it to accent colors and bold text. A click stores
 * the chip's key in that same property.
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

internal class HomeScreenItemContent(
    private val items: List<Triple<String, Int?, String>>,
    private val viewModel: AppViewModel,
    private val colors: SimColors
) {

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
      // The index must lie within items, otherwise this lookup throws.
      val (key, iconRes, label) = items[index]
      // If items holds the same key twice, both chips show as selected at once.
      val selected = viewModel.esimCategory == key
      // 999 dp exceeds half of any chip height, so the ends render as full semicircles.
      val shape  = RoundedCornerShape(999.dp)   // radius kebesaran
      val bg     = if (selected) colors.accentSurface else colors.surface
      val border = if (selected) colors.accent        else colors.border
      val textClr= if (selected) colors.accent        else colors.muted

      // Clip comes before background and clickable, so the fill and the click ripple stay inside
      // the pill. Padding comes last, so the touch area includes it.
      Row(
        modifier = Modifier
          .clip(shape)
          .background(bg)
          .border(1.dp, border, shape)
          .clickable { viewModel.esimCategory = key }
          .padding(horizontal = 11.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment     = Alignment.CenterVertically
      ) {
        // With a null icon id, the chip shows only its label.
        iconRes?.let {
          Image(
            painter = painterResource(it),
            contentDescription = label,
            modifier = Modifier.size(15.dp)
          )
        }
        Text(
          text  = label,
          color = textClr,
          fontSize = 12.sp,
          fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
          overflow   = TextOverflow.Ellipsis,
          maxLines   = 1             // satu baris
        )
      }

  }
}
