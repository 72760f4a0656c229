/*
 * Renders a message as centred text on a rounded pill. The pill's background is the theme's text
 * colour and the text uses the background colour, so the toast stands out in both themes. It only
 * draws: showing, placing and hiding it are up to the caller.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.LocalSimColors

/** The toast: one short message on an inverted pill (text colour as background). */
@Composable
fun ToastBanner(msg: String) {
    val sim = LocalSimColors.current
    // Modifier order matters here. The outer padding keeps the pill off the screen edges, then
    // shadow, clip and background shape the pill, and the inner padding sits inside the coloured
    // area. Text beyond three lines is cut off.
    Text(
        text = msg,
        color = sim.bg,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 3,
        modifier = Modifier.padding(horizontal = 24.dp).shadow(6.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp)).background(sim.text).padding(horizontal = 16.dp, vertical = 10.dp)
    )
}
