/*
 * Renders the wallet screen from AppViewModel state: the balance, two usage counts, the deposit
 * form, quick top-up chips, transactions and deposit history. While the view model holds an in-app
 * browser URL, it shows a full-screen checkout WebView instead. On first composition it asks the
 * view model to load the wallet and the deposit history. Every tap writes back into the view
 * model, and the new state drives the next recomposition. The deposit form builds its method chips
 * from the gateway flags and the live payment methods, and the submit button calls one of three
 * view-model deposit calls according to the selected method. The checkout WebView checks each page
 * it starts loading and runs the payment callback when navigation leads back to the app.
 */
package com.example.a44sim.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.a44sim.data.api.ApiClient
import com.example.a44sim.ui.components.SimCard
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel
import java.util.Locale

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in, used here for the top-up chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WalletScreen(viewModel: AppViewModel) {
    val colors = LocalSimColors.current
    // Keyed on Unit, so the loads run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadWallet()
        viewModel.loadDepositHistory()
    }
    // A non-null URL swaps the whole screen for the browser, and the return skips the normal
    // layout. The LaunchedEffect above is already registered, so the loads still run, and once the
    // URL is null again the normal layout composes.
    viewModel.inAppBrowserUrl?.let { url ->
        InAppBrowser(viewModel, colors, url)
        return
    }
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        SubHeader(viewModel.t("nav.deposit"), viewModel, showBack = viewModel.canGoBack(), showBalance = false)
        // The bottom padding leaves 100dp of empty space under the last card inside the scrolling
        // column.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SimCard {
                Text(viewModel.t("common.balance"), color = colors.muted, fontSize = 12.sp)
                Text(viewModel.formattedBalance(), color = colors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each pair is a count and a translation key, drawn as a card with weight 1f, so
                // the two cards split the row width evenly.
                listOf(viewModel.numbersUsedCount to "profile.numbersUsed", viewModel.esimsBoughtCount to "profile.esimsBought").forEach { (n, key) ->
                    SimCard(modifier = Modifier.weight(1f)) {
                        Text(n.toString(), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont)
                        Text(viewModel.t(key), color = colors.muted, fontSize = 11.5.sp)
                    }
                }
            }
            // The green banner appears only while depositSuccessMessage is non-null.
            viewModel.depositSuccessMessage?.let {
                Text(
                    it, color = colors.success, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.success.copy(alpha = 0.12f)).padding(12.dp)
                )
            }
            DepositForm(viewModel, colors)
            SectionTitle("Quick top-up", colors)
            // These chips are never shown as selected. "$$amount" is a literal dollar sign
            // followed by the template, so an amount of 10 reads "$10" when crypto is selected and
            // "৳10" otherwise.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                viewModel.topupAmounts.forEach { amount ->
                    SimSortChip(if (viewModel.selectedDepositMethod == "crypto") "$$amount" else "৳$amount", false, colors) { viewModel.addTopup(amount) }
                }
            }
            SectionTitle("Transactions", colors)
            // With an empty list the loop below draws nothing, so this line is the only content
            // under the title.
            if (viewModel.transactions.isEmpty()) Text("No transactions yet", color = colors.muted, fontSize = 13.sp)
            viewModel.transactions.forEach { tx ->
                SimCard(contentPadding = androidx.compose.foundation.layout.PaddingValues(13.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(tx.title, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(tx.whenTime, color = colors.muted, fontSize = 11.5.sp)
                        }
                        // Credits are coloured as success and everything else as danger, whatever
                        // the sign in the amount text.
                        Text(tx.amount, color = if (tx.isCredit) colors.success else colors.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont)
                    }
                }
            }
            SectionTitle("Deposit history", colors)
            if (viewModel.depositHistory.isEmpty()) Text("No deposits yet", color = colors.muted, fontSize = 13.sp)
            viewModel.depositHistory.forEach { d ->
                SimCard(contentPadding = androidx.compose.foundation.layout.PaddingValues(13.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            // The method code is shown when the deposit has no display name.
                            Text(d.methodName ?: d.method, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(d.createdAt, color = colors.muted, fontSize = 11.5.sp)
                        }
                        // The amount always goes through formatPriceBdt, whichever method the
                        // deposit used.
                        Text(
                            viewModel.formatPriceBdt(d.amount),
                            color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont
                        )
                        // The status is matched in lower case, so "Completed" counts as success.
                        // "pending" or any unknown status gets the accent colour. The pill then
                        // shows the status in upper case.
                        val sc = when (d.status.lowercase()) {
                            "approved", "credited", "completed" -> colors.success
                            "rejected", "failed", "cancelled" -> colors.danger
                            else -> colors.accent
                        }
                        Text(
                            d.status.uppercase(), color = sc, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(sc.copy(alpha = 0.12f)).padding(horizontal = 9.dp, vertical = 3.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Methods follow the gateway flags and the live payment methods; keys as loadSiteSettings uses them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DepositForm(viewModel: AppViewModel, colors: SimColors) {
    // takeIf drops disabled entries and listOfNotNull removes them, keeping the order auto,
    // crypto, manual. For example, with the BDT gateway off, crypto on and one live payment
    // method, the chips are Crypto and Manual transfer.
    val methods = listOfNotNull(
        ("auto" to "BDT gateway").takeIf { viewModel.gatewayBdtEnabled },
        ("crypto" to "Crypto").takeIf { viewModel.gatewayCryptoEnabled },
        ("manual" to "Manual transfer").takeIf { viewModel.livePaymentMethods.isNotEmpty() },
    )
    // With no method available the whole form renders nothing, not even its title.
    if (methods.isEmpty()) return
    val method = viewModel.selectedDepositMethod
    SectionTitle(viewModel.t("nav.deposit"), colors)
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        methods.forEach { (key, label) ->
            SimSortChip(label, method == key, colors) {
                // A chip sets both depositTab and selectedDepositMethod to the same key.
                viewModel.depositTab = key
                viewModel.selectedDepositMethod = key
            }
        }
    }
    // This flag picks the preset list, the chip labels, the amount-field label and the minimum
    // text.
    val crypto = method == "crypto"
    FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        (if (crypto) viewModel.cryptoPresets else viewModel.bdtPresets).forEach { p ->
            val label = if (crypto) String.format(Locale.US, "$%.2f", p) else "৳${p.toInt()}"
            // A chip is highlighted when its Double preset equals selectedDepositPreset exactly.
            SimSortChip(label, viewModel.selectedDepositPreset == p, colors) { viewModel.setPresetAmount(p) }
        }
    }
    if (method == "manual") {
        val m = viewModel.currentManualMethod
        // Channel chips appear only with two or more live methods. With exactly one, its details
        // show directly in the card below.
        if (viewModel.livePaymentMethods.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            viewModel.livePaymentMethods.forEach { pm ->
                SimSortChip(pm.name, m?.id == pm.id, colors) { viewModel.selectedManualChannel = pm.id }
            }
        }
        // The account line is drawn only when an account is set, labelled "Account" when
        // accountLabel is blank, and the instructions only when they are non-blank.
        if (m != null) SimCard {
            Text(m.name, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (m.account.isNotBlank()) Text("${m.accountLabel.ifBlank { "Account" }}: ${m.account}", color = colors.accent, fontSize = 14.sp, fontFamily = appMonoFont)
            if (m.instructions.isNotBlank()) Text(m.instructions, color = colors.muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
    // Every keystroke goes through onCustomAmountChanged. The decimal keyboard is only a hint and
    // does not filter what the field accepts.
    OutlinedTextField(
        value = viewModel.depositCustomAmount,
        onValueChange = { viewModel.onCustomAmountChanged(it) },
        label = { Text(if (crypto) "Amount (USD)" else "Amount (BDT)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
    // The minimum is shown in the selected currency. The BDT minimum is truncated, so 250.0 reads
    // "Minimum ৳250".
    Text(
        if (crypto) "Minimum ${String.format(Locale.US, "$%.2f", viewModel.minDepositUsd)}" else "Minimum ৳${viewModel.minDepositBdt.toInt()}",
        color = colors.muted, fontSize = 11.5.sp
    )
    // Each field of the current manual method reads and writes its value in the view model under
    // f.key. Required fields get " *" after the label, and a blank help text passes null so no
    // empty helper row is drawn.
    if (method == "manual") viewModel.currentManualMethod?.fields?.forEach { f ->
        OutlinedTextField(
            value = viewModel.getManualFieldValue(f.key),
            onValueChange = { viewModel.setManualFieldValue(f.key, it) },
            label = { Text(if (f.required) "${f.label} *" else f.label) },
            placeholder = { Text(f.placeholder) },
            supportingText = if (f.help.isNotBlank()) ({ Text(f.help) }) else null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        )
    }
    if (viewModel.depositInstructions.isNotBlank()) Text(viewModel.depositInstructions, color = colors.muted, fontSize = 12.sp)
    // The whole row toggles the flag, so tapping the text works like tapping the box. The Checkbox
    // sets the new value directly.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { viewModel.depositAcceptedPolicy = !viewModel.depositAcceptedPolicy },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = viewModel.depositAcceptedPolicy,
            onCheckedChange = { viewModel.depositAcceptedPolicy = it },
            colors = CheckboxDefaults.colors(checkedColor = colors.accent)
        )
        Text("I accept the deposit terms and refund policy", color = colors.text, fontSize = 13.sp)
    }
    // The button is disabled while isDepositSubmitting is true. The label is "Submit deposit" for
    // manual transfers and "Pay now" for the gateways.
    SimPrimaryButton(
        if (method == "manual") "Submit deposit" else "Pay now",
        colors, Modifier.fillMaxWidth(), enabled = !viewModel.isDepositSubmitting
    ) {
        // "auto" and any other key not matched here go to initiateBdtDeposit.
        when (method) {
            "crypto" -> viewModel.initiateCryptoDeposit()
            "manual" -> viewModel.submitManualDeposit()
            else -> viewModel.initiateBdtDeposit()
        }
    }
}

/** The gateway's checkout page; a page that leads back to the app, or "I've paid", runs the return callback. */
@Composable
private fun InAppBrowser(viewModel: AppViewModel, colors: SimColors, url: String) {
    // System back closes the browser instead of leaving the wallet screen.
    BackHandler { viewModel.closeInAppBrowser() }
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        Row(Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.closeInAppBrowser() }) { Icon(Icons.Default.Close, viewModel.t("common.cancel"), tint = colors.text) }
            Column(Modifier.weight(1f)) {
                Text(viewModel.inAppBrowserTitle, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // "Waiting for payment…" shows only while isDepositPolling is true.
                if (viewModel.isDepositPolling) Text("Waiting for payment…", color = colors.muted, fontSize = 11.sp)
            }
            // Lets the user run the same callback that a return page triggers, without waiting for
            // the page to navigate.
            TextButton(onClick = { viewModel.onInAppBrowserPaymentCallback() }) { Text("I've paid", color = colors.accent, fontWeight = FontWeight.Bold) }
        }
        // The factory runs once when the view is created, so the WebView is built and loaded with
        // url at that point only.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript and DOM storage are both switched on for the page the WebView
                    // loads.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Runs for every navigation, including the first load of the checkout URL,
                        // and can call the callback more than once if several pages match.
                        override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
                            if (returnsToApp(url, pageUrl)) viewModel.onInAppBrowserPaymentCallback()
                        }
                    }
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
    }
}

@Composable
private fun SectionTitle(text: String, colors: SimColors) {
    // The 6dp top padding adds space above each section title, on top of the column's 12dp
    // spacing.
    Text(text, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
}

/** A page leads back to the app when it is an app link, or a page of the shop's own server other than the checkout. */
private fun returnsToApp(gatewayUrl: String, pageUrl: String): Boolean {
    val page = Uri.parse(pageUrl)
    val gateway = Uri.parse(gatewayUrl)
    // Any scheme other than http, https or about counts as a return to the app, including a page
    // with no scheme. about:blank never counts.
    if (page.scheme != "http" && page.scheme != "https") return page.scheme != "about"
    // The host is compared with ApiClient.baseUrl's host, not the gateway's, so pages on the
    // gateway's own domain never count.
    return page.host == Uri.parse(ApiClient.baseUrl).host && page.path != gateway.path
}
