package com.example.a44sim.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The callers' name for AppMonoFont. */
val appMonoFont = AppMonoFont

object AppType {
    /** Phone numbers in lists: monospace, bold, slightly spaced. */
    val SimNumMono = TextStyle(fontFamily = AppMonoFont, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
}
