package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.appMonoFont

/**
 * A country (or destination) flag loaded from its URL. The code letters show on a surface2 box while
 * the image loads, when it fails, or when there is no URL. Callers name the URL flagUrl, logo or
 * resId and the code countryCode, code or serviceKey; size sets the width (and the height unless
 * height is given), radius the corner radius unless shape is given.
 */
@Composable
fun CountryFlagBadge(
    flagUrl: String? = null,
    countryCode: String? = null,
    width: Dp? = null,
    height: Dp? = null,
    shape: Shape? = null,
    modifier: Modifier = Modifier,
    code: String? = null,
    logo: String? = null,
    resId: String? = null,
    serviceKey: String? = null,
    size: Dp? = null,
    radius: Dp? = null,
) {
    val w = size ?: width ?: 28.dp
    val h = height ?: size ?: 20.dp
    val letters = (countryCode ?: code ?: serviceKey).orEmpty().filter { it.isLetterOrDigit() }.take(3).uppercase()
    ImageOrLetters(
        url = flagUrl ?: logo ?: resId,
        letters = letters,
        modifier = modifier.size(w, h),
        shape = shape ?: RoundedCornerShape(radius ?: 4.dp),
        fontSize = if (h < 22.dp) 8.5.sp else 10.5.sp,
    )
}

/** The image at url over a surface2 box, or the letters where the image doesn't show. */
@Composable
internal fun ImageOrLetters(url: String?, letters: String, modifier: Modifier, shape: Shape, fontSize: TextUnit) {
    val sim = LocalSimColors.current
    val lettersBox: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(letters, color = sim.muted, fontSize = fontSize, fontWeight = FontWeight.Bold, fontFamily = appMonoFont, maxLines = 1)
        }
    }
    Box(
        modifier = modifier.clip(shape).background(sim.surface2).border(1.dp, sim.border, shape),
        contentAlignment = Alignment.Center
    ) {
        if (url.isNullOrBlank()) {
            lettersBox()
        } else {
            SubcomposeAsyncImage(
                model = url,
                modifier = Modifier.fillMaxSize(),
                contentDescription = letters,
                contentScale = ContentScale.Crop,
                loading = { lettersBox() },
                error = { lettersBox() },
            )
        }
    }
}
