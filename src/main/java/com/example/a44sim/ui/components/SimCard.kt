/*
 * Wraps content in a full-width Column with the theme's surface colour, a 1dp border and 14dp
 * rounded corners, so screens share one card style. The card is clickable only when onClick is not
 * null.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.a44sim.ui.theme.LocalSimColors

/** A full-width surface card with the app's border and corners; tappable when onClick is given. */
@Composable
fun SimCard(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val sim = LocalSimColors.current
    val shape = RoundedCornerShape(14.dp)
    // The caller's modifier is applied first. clickable comes before padding, so the ripple and
    // the touch area cover the whole card, padding included.
    Column(
        modifier = modifier.fillMaxWidth().clip(shape).background(sim.surface).border(1.dp, sim.border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content
    )
}
