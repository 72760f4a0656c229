/*
 * Shows an AlertDialog listing viewModel.supportChannels as one tappable row per channel, each
 * with an icon and a label. A tap passes the channel's URL and the current Context to
 * viewModel.openUrl and then calls onDismiss, so the dialog closes once a channel opens. The
 * Cancel button and an outside tap also call onDismiss. All text comes from viewModel.t, so it
 * follows the app's language.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

/** The site settings' support channels; a tap opens the channel's URL and closes the dialog. */
@Composable
fun LiveSupportDialog(viewModel: AppViewModel, onDismiss: () -> Unit) {
    val sim = LocalSimColors.current
    // The Context is captured during composition because openUrl needs one and the click lambda
    // runs outside composition.
    val context = LocalContext.current
    // The caller controls visibility. The dialog shows whenever this composable is in composition,
    // and onDismiss must remove it to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(viewModel.t("common.cancel"), color = sim.muted) } },
        title = { Text(viewModel.t("support.title"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = sim.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(viewModel.t("support.sub"), fontSize = 12.5.sp, color = sim.muted, modifier = Modifier.padding(bottom = 4.dp))
                // Rows appear in the order of supportChannels. An empty list leaves just the
                // subtitle.
                viewModel.supportChannels.forEach { channel ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(sim.surface2)
                            .border(1.dp, sim.border, RoundedCornerShape(12.dp))
                            .clickable { viewModel.openUrl(context, channel.url); onDismiss() }
                            .padding(vertical = 11.dp, horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // channel.icon supplies ServiceLogo's fallback letters. For example, an
                        // icon of "chat" shows "CH" while the image loads or when iconUrl is
                        // missing.
                        ServiceLogo(channel.iconUrl, channel.icon, size = 28.dp)
                        Text(channel.label, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = sim.text, modifier = Modifier.weight(1f))
                        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, contentDescription = null, modifier = Modifier.size(13.dp), tint = sim.muted)
                    }
                }
            }
        },
        containerColor = sim.surface,
        shape = RoundedCornerShape(18.dp)
    )
}
