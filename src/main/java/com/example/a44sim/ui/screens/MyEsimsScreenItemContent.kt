/*
 * Renders one purchased eSIM, picked by index from items, as a collapsible card in a lazy list.
 * Every card reads and writes the same expandedEsimId state, so opening a card closes the card
 * whose id was stored before. Status text and the refunded flag fold into three states (refunded,
 * ready, preparing), which choose the badge colour and an English or Bangla label. The header row
 * toggles the card, and the expanded body is handed to ExpandedEsimContent together with the
 * refund state and the esimToRefund holder.
 */
package com.example.a44sim.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.MyEsim
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Holds references to state owned by the caller; expandedEsimId and esimToRefund are shared by
 * every item this class renders.
 */
internal class MyEsimsScreenItemContent(
    private val items: List<MyEsim>,
    private val colors: SimColors,
    private val expandedEsimId: MutableState<String?>,
    private val viewModel: AppViewModel,
    private val context: android.content.Context,
    private val esimToRefund: MutableState<MyEsim?>
) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(i: Int) {
        val esim           = items[i]
        val expandedIdVal  = expandedEsimId.value
        // While nothing has been picked, the first card is open.
        val isExpanded     = when { expandedIdVal == esim.id -> true; expandedIdVal == null && i == 0 -> true; else -> false }
        // Turns the chevron from 0 to 180 degrees with animation, so it points up while the card
        // is open.
        val chevronRot by animateFloatAsState(targetValue = if (isExpanded) 180f else 0f, label = "arrow")
        // The check ignores case: a status of "cancelled" becomes "CANCELLED" and counts as
        // refunded even when isRefunded is false.
        val isRefunded     = esim.isRefunded || listOf("FAILED","REFUNDED","REFUND","CANCELLED").contains(esim.status.uppercase())
        // Only READY or ACTIVE counts as ready. Any other status that is not a refund status, such
        // as "PENDING", falls through to the preparing badge.
        val isReady        = !isRefunded && listOf("READY","ACTIVE").contains(esim.status.uppercase())
        // Keyed on isExpanded and esim so the lambda always toggles from the card's current state
        // and id.
        val toggleExpand   = remember(isExpanded, esim) { { expandedEsimId.value = if (isExpanded) "" else esim.id } }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.surface)
                .border(1.dp, if (isExpanded) colors.accent.copy(alpha = 0.5f) else colors.border, RoundedCornerShape(18.dp))
        ) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = toggleExpand).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CountryFlagBadge(esim.flagUrl, esim.code, width = 36.dp, height = 26.dp, shape = RoundedCornerShape(4.dp))
                Column(Modifier.weight(1f)) {
                    Text(esim.name, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A USD price of 0 or less falls back to the BDT formatter. For example,
                    // priceUsd 0 and priceBdt 500 shows formatPriceBdt(500).
                    val priceDisplay = if (esim.priceUsd > 0) viewModel.formatPrice(esim.priceUsd) else viewModel.formatPriceBdt(esim.priceBdt)
                    Text("${esim.plan} · $priceDisplay", color = colors.muted, fontSize = 12.sp, fontFamily = appMonoFont, modifier = Modifier.padding(top = 2.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Refunded is tested first, so a failed or refunded eSIM shows the danger colour
                // whatever else holds.
                val (statusColor, statusLabel) = when {
                    isRefunded     -> Pair(colors.danger,  if (viewModel.isBangla) "রিফান্ডেড"   else "REFUNDED")
                    isReady        -> Pair(colors.success, if (viewModel.isBangla) "প্রস্তুত"    else "READY")
                    else           -> Pair(colors.accent,  if (viewModel.isBangla) "প্রস্তুত হচ্ছে" else "PREPARING")
                }
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp)).background(statusColor.copy(alpha = 0.12f))
                        .border(1.dp, statusColor, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                ) { Text(statusLabel, color = statusColor, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp, maxLines = 1) }
                Icon(Icons.Filled.KeyboardArrowDown, null, tint = colors.muted, modifier = Modifier.size(20.dp).rotate(chevronRot))
            }
            // The details are composed only while the card is expanded. isRefunded is passed along
            // so the body can apply the same refund check as the badge.
            AnimatedVisibility(visible = isExpanded) {
                ExpandedEsimContent(colors, esim, viewModel, context, isRefunded, esimToRefund)
            }
        }
    }
}
