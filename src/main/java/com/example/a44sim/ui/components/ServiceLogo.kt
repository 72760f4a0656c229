package com.example.a44sim.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A service's logo loaded from iconUrl; the first two letters of the service key show on a
 * surface2 box while it loads, when it fails or when there is no URL.
 */
@Composable
fun ServiceLogo(
    iconUrl: String?,
    serviceKey: String?,
    size: Dp = 32.dp,
    shape: Shape = RoundedCornerShape(size * 0.28f),
    modifier: Modifier = Modifier,
) {
    ImageOrLetters(
        url = iconUrl,
        letters = serviceKey.orEmpty().filter { it.isLetterOrDigit() }.take(2).uppercase(),
        modifier = modifier.size(size),
        shape = shape,
        fontSize = if (size < 30.dp) 10.sp else 12.5.sp,
    )
}
