/*
 * Animates a pager to the given page using a fixed 400 ms tween.
 */
package com.example.a44sim.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.animateToPage(
  page: Int,
) {
  animateScrollToPage(
    page = page,
    animationSpec = tween(durationMillis = 400),
  )
}
