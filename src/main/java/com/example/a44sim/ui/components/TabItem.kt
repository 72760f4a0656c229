/*
 * Holds one tab's label, screen string and icon, compared by value.
 */
package com.example.a44sim.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val label: String, val screen: String, val icon: ImageVector)
