/*
 * Draws the header row the screens share: an optional back button, the title taking the remaining
 * width, an optional balance chip and an optional notification icon. Navigation goes through the
 * view model. The back button calls onBack, which defaults to viewModel.back(), and the chip calls
 * viewModel.go("wallet"). The back label and the balance come from viewModel.t and
 * formattedBalance, so they are re-read on each recomposition.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * A screen's title row: an optional back button (viewModel.back()), the title, an optional
 * balance chip that opens the wallet, and an optional notification icon.
 */
@Composable
fun SubHeader(
    title: String,
    viewModel: AppViewModel,
    showBack: Boolean = true,
    showBalance: Boolean = false,
    showNotification: Boolean = false,
    onBack: () -> Unit = { viewModel.back() },
) {
    val sim = LocalSimColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Without the back button the title starts at the row's left padding, and onBack is never
        // called.
        if (showBack) {
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(sim.surface)
                    .border(1.dp, sim.border, RoundedCornerShape(11.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = viewModel.t("common.back"), tint = sim.text, modifier = Modifier.size(18.dp))
            }
        }
        // weight(1f) gives the title whatever width the other items leave. A long title ends in an
        // ellipsis on one line instead of pushing the chip or the icon off screen.
        Text(title, color = sim.text, fontSize = 21.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (showBalance) {
            // A 999dp corner radius exceeds any chip height, so the chip is a full pill. The
            // padding comes after clickable, so the whole pill is tappable.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(sim.accentSurface)
                    .clickable { viewModel.go("wallet") }.padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // The monospaced app font keeps every digit the same width, so the chip's width
                // doesn't shift between amounts with equal digit counts.
                Text(viewModel.formattedBalance(), color = sim.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont, maxLines = 1)
            }
        }
        // This icon has no click handler and no content description; it is only drawn.
        if (showNotification) {
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(sim.surface)
                    .border(1.dp, sim.border, RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Notifications, contentDescription = null, tint = sim.muted, modifier = Modifier.size(18.dp))
            }
        }
    }
}
