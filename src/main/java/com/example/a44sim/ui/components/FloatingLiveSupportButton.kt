/*
 * Draws a 52dp circular button in the accent colour with a headset icon, and passes taps to
 * onClick. It has no state of its own, and it is the caller who positions it.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.example.a44sim.ui.theme.LocalSimColors

/** The round live-support button that floats over the screens. */
@Composable
fun FloatingLiveSupportButton(onClick: () -> Unit) {
    val sim = LocalSimColors.current
    // clickable comes after clip, so the press ripple is drawn inside the circle.
    Box(
        modifier = Modifier.size(52.dp).shadow(8.dp, CircleShape).clip(CircleShape).background(sim.accent).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The content description gives screen readers a name for a button that shows only an
        // icon.
        Icon(Icons.Default.HeadsetMic, contentDescription = "Live support", tint = sim.accentForeground, modifier = Modifier.size(24.dp))
    }
}
