package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.a44sim.ui.components.SimCard
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.AppType
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.viewmodel.AppViewModel
import com.example.a44sim.util.Formatters

@Composable
fun HistoryScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    val colors = LocalSimColors.current
    // These labels are both display text and filter keys, and they stay in English even when
    // isBangla switches the header.
    val filterTabs = listOf("All", "Delivered", "Cancelled", "Expired")

    Column(modifier = modifier.fillMaxSize().background(colors.bg)) {
        (if (viewModel.isBangla) "\u0986\u09ae\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0" else "My numbers").let {
            SubHeader(it, viewModel,
                showBack = false,
                showBalance = true
            )
        }
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                modifier = Modifier.padding(top = 2.dp, bottom = 14.dp)
            ) {

                items(filterTabs) { filter ->
                    val isActive = viewModel.historyFilter == filter
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (isActive) colors.accentLight else colors.surface)
                            .border(1.dp, if (isActive) colors.accent else colors.border, RoundedCornerShape(20.dp))
                            .clickable { viewModel.historyFilter = filter }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = filter,
                            fontSize = 12.sp,
                            color = if (isActive) colors.accent else colors.ink2,
                            fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.Bold
                        )
                    }
                }
            }

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 100.dp)
            ) {
                // The spinner shows only while loading with no cached rows at all, so a refresh
                // keeps the old list visible. It checks historyList, not filteredHistory, so a
                // load with rows that all fail the filter shows "No numbers found" instead.
                if (viewModel.isHistoryLoading && viewModel.historyList.isEmpty()) {
                    item {
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = colors.accent,
                                strokeWidth = 2.5.dp
                            )
                        }
                    }
                } else if (viewModel.filteredHistory.isEmpty()) {
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                        ) {
                            Text(text = "No numbers found", color = colors.muted,
                                fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                // This runs after either branch above. When filteredHistory is empty it adds
                // nothing, so the placeholder row is never shown alongside cards.
                items(viewModel.filteredHistory) { item ->
                    val sc = when (item.status.lowercase(java.util.Locale.getDefault())) {
                        "active", "completed" -> colors.green
                        "cancelled" -> colors.red
                        "pending" -> colors.accent
                        "waiting" -> colors.muted
                        else -> colors.muted
                    }
                    // Unknown statuses fall back to surface3, so every status still gets a pill
                    // background.
                    val sb = when (item.status.lowercase(java.util.Locale.getDefault())) {
                        "active", "completed" -> colors.greenLight
                        "cancelled" -> colors.redLight
                        "pending" -> colors.accentLight
                        "waiting", "expired" -> colors.surface3
                        else -> colors.surface3
                    }
                    SimCard(
                        onClick = { viewModel.selectedHistoryItem = item },
                        contentPadding = PaddingValues(13.dp)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The weight lets this column take the leftover width, so a long
                            // number or service name cannot push the status pill off the row.
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                                // ── Number display controlled by maskNumbers ──
                                val displayNum = Formatters.maskNumber(item.number, !viewModel.maskNumbers)
                                val annotatedNum = Formatters.getHighlightedMaskedStr(displayNum)
                                Text(text = annotatedNum, style = AppType.SimNumMono)
                                // ── Service name controlled by maskServices ──
                                val displayService = Formatters.maskService(item.service, !viewModel.maskServices)
                                Text(text = "📱 $displayService", fontSize = 12.sp, color = colors.muted, fontWeight = FontWeight.Bold)
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(99.dp))
                                    .background(sb)
                                    .padding(horizontal = 9.dp, vertical = 3.dp)
                            ) {
                                Text(
                                    text = item.status.uppercase(java.util.Locale.getDefault()),
                                    fontSize = 10.sp,
                                    color = sc,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 0.3.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
