/*
 * Draws one tappable row of a lazy list of SMS services. The class holds the service list, theme
 * colors and view model, and invoke renders the entry at the given index. The row shows the
 * service's logo, its name, how many numbers are available and its formatted price. A tap hands
 * the view model and that service to ServiceSelectAction.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.ui.components.ServiceLogo
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

class SmsServiceItem(
    private val items: List<SmsService>,
    private val colors: SimColors,
    private val viewModel: AppViewModel
) {

    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val s = items[index]
        // Clipping comes before background so the surface color follows the rounded corners.
        // Clickable comes before padding so the padded area is also part of the touch target.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                .clickable(onClick = ServiceSelectAction(viewModel, s))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ServiceLogo(s.iconUrl, s.key, size = 36.dp)
            // weight(1f) gives this column the width left over after the logo and price, so a long
            // name is cut off with an ellipsis instead of pushing the price out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(s.name, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.01).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // "%,d" groups digits with the default locale's separator, so 12345 becomes
                // "12,345" in an English locale.
                Text("${String.format("%,d", s.available)} numbers available", color = colors.muted, fontSize = 11.5.sp, modifier = Modifier.padding(top = 1.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // End alignment lines up the "FROM" label and the price along the row's right edge.
            Column(horizontalAlignment = Alignment.End) {
                Text("FROM", color = colors.muted, fontSize = 10.sp, letterSpacing = 0.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(viewModel.formatPrice(s.price), color = colors.accent, fontSize = 14.sp, fontFamily = appMonoFont, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
