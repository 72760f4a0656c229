/*
 * Draws the five-tab bottom navigation bar and reports taps through onTab. It holds no state: the
 * selected tab is worked out from currentScreen on every recomposition. Labels come from
 * AppStrings in English or Bangla according to isBangla. Colours come from LocalSimColors, so the
 * bar follows the current theme.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.util.AppStrings
import com.example.a44sim.ui.theme.LocalSimColors

/**
 * The tab bar. A tab is current when the route's first part matches its own (sms-cty belongs to
 * Numbers, esim-pkg to eSIM); a tap calls onTab with the tab's route.
 */
@Composable
fun AppBottomBar(currentScreen: String, onTab: (String) -> Unit, isBangla: Boolean) {
    val sim = LocalSimColors.current
    // Each tab's route is what onTab receives. A tap on Numbers therefore always goes to
    // "sms-svc", even while a deeper sms screen is showing.
    val tabs = listOf(
        TabItem(AppStrings.get("nav.home", isBangla), "home", Icons.Default.Home),
        TabItem(AppStrings.get("nav.numbers", isBangla), "sms-svc", Icons.Default.Sms),
        TabItem(AppStrings.get("nav.esim", isBangla), "esim-cty", Icons.Default.Public),
        TabItem(AppStrings.get("nav.orders", isBangla), "history", Icons.Default.History),
        TabItem(AppStrings.get("nav.profile", isBangla), "profile", Icons.Default.Person),
    )
    Column(Modifier.fillMaxWidth().background(sim.surface)) {
        HorizontalDivider(thickness = 1.dp, color = sim.border)
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Only the text before the first hyphen is compared. For example, "sms-cty" and the
            // Numbers route "sms-svc" both reduce to "sms", so Numbers is highlighted. A route
            // with no hyphen, such as "home", is compared whole. A screen whose prefix matches no
            // tab leaves every tab unselected.
            tabs.forEach { tab ->
                val selected = currentScreen.substringBefore('-') == tab.screen.substringBefore('-')
                val tint = if (selected) sim.accent else sim.muted
                // weight(1f) gives each tab an equal share of the width. clickable comes before
                // padding, so the padding is inside the tap area.
                Column(
                    modifier = Modifier.weight(1f).clickable { onTab(tab.screen) }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon has no content description; the label below it names the tab.
                    Icon(tab.icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                    // maxLines = 1 stops a long label from wrapping and changing the bar's height.
                    Text(tab.label, color = tint, fontSize = 10.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1, modifier = Modifier.padding(top = 3.dp))
                }
            }
        }
    }
}
