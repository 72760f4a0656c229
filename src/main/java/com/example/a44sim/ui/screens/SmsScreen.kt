/*
 * Drives the SMS number flow from one composable that picks a page by viewModel.currentScreen:
 * first a service list, then the countries of viewModel.selectedSmsService with a buy-confirm
 * dialog, then the active number waiting for its code. Search text, sort keys, loading flags, the
 * pending country and the active number all live in AppViewModel. These composables read that
 * state and write back only the search text and sort keys; the operator choice stays local to the
 * dialog, and every other change goes through view-model calls. The small internal helpers at the
 * end are also used by other screens, as MyEsimsScreen shows.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.SmsOperator
import com.example.a44sim.data.model.SmsService
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.components.ServiceLogo
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel
import kotlinx.coroutines.delay

/** Routes "sms-svc", "sms-cty" and "sms-active". */
@Composable
fun SmsScreen(viewModel: AppViewModel) {
    val colors = LocalSimColors.current
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // Any value other than the two named routes, "sms-svc" included, shows the service list.
        when (viewModel.currentScreen) {
            "sms-cty" -> SmsCountries(viewModel, colors)
            "sms-active" -> SmsActive(viewModel, colors)
            else -> SmsServices(viewModel, colors)
        }
    }
}

@Composable
private fun ColumnScope.SmsServices(viewModel: AppViewModel, colors: SimColors) {
    SubHeader(viewModel.t("sms.selectService"), viewModel, showBack = viewModel.canGoBack(), showBalance = true)
    // The field shows the view model's query and writes each edit back; the list below reads
    // filteredServices.
    SimSearchField(viewModel.smsSearchQuery, viewModel.t("sms.findService"), colors) { viewModel.smsSearchQuery = it }
    Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // Each pair is a sort key and its label. A chip is selected when its key equals
        // serviceSortBy, and tapping it sets that key.
        listOf("popular" to "Popular", "price" to "Price").forEach { (key, label) ->
            SimSortChip(label, viewModel.serviceSortBy == key, colors) { viewModel.serviceSortBy = key }
        }
    }
    val list = viewModel.filteredServices
    val row = SmsServiceItem(list, colors, viewModel)
    val listState = rememberLazyListState()
    // Keyed on the sort key, so this scrolls to the top on first composition and again whenever
    // the sort changes; without it a re-sorted list would stay at the old scroll position.
    LaunchedEffect(viewModel.serviceSortBy) { listState.scrollToItem(0) }
    LazyColumn(
        Modifier.weight(1f),
        state = listState,
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The spinner appears only while loading with nothing to show; a list already held stays
        // visible during a reload.
        if (viewModel.isServicesLoading && list.isEmpty()) item { SimSpinner(colors) }
        // Items are keyed by each service's productSlug; Compose requires item keys to be unique
        // within one list.
        items(
            list.size,
            key = ServicePickerItemKey({ it.productSlug }, list),
            contentType = ServicePickerContentType(ServicePickerNoContentType, list)
        ) { row.invoke(this, it) }
    }
}

@Composable
private fun ColumnScope.SmsCountries(viewModel: AppViewModel, colors: SimColors) {
    val service = viewModel.selectedSmsService
    SubHeader(service?.name ?: viewModel.t("sms.selectCountry"), viewModel, showBack = true, showBalance = true)
    SimSearchField(viewModel.smsCountrySearchQuery, viewModel.t("sms.findCountry"), colors) { viewModel.smsCountrySearchQuery = it }
    // Country sort keys and their labels; the keys are price, popularity and rate, which differ
    // from the service list's popular and price.
    val chips = listOf("price" to "Price", "popularity" to "Popular", "rate" to "Success rate")
    val chip = CountryPickerItemContent(chips, viewModel, colors)
    Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            items(
                chips.size,
                key = CountryPickerItemKey({ it.first }, chips),
                contentType = CountryPickerContentType(CountryPickerNoContentType, chips)
            ) { chip(this, it) }
        }
        // The statistics link passes the selected service, which may be null at this point.
        Row(
            Modifier.padding(start = 8.dp).clip(RoundedCornerShape(999.dp)).clickable { viewModel.openStats(service) }
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.BarChart, null, tint = colors.accent, modifier = Modifier.size(16.dp))
            Text(viewModel.t("home.statistics"), color = colors.accent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        }
    }
    // With no selected service the page stops after the header, search and chips, so there is no
    // country list and no buy dialog.
    if (service == null) return
    val list = viewModel.filteredSmsCountries
    val listState = rememberLazyListState()
    LaunchedEffect(viewModel.countrySortBy) { listState.scrollToItem(0) }
    LazyColumn(
        Modifier.weight(1f),
        state = listState,
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (viewModel.isCountriesLoading && list.isEmpty()) item { SimSpinner(colors) }
        // A country with an empty countrySlug is keyed by its name instead, and these keys too
        // must be unique within the list.
        items(
            list.size,
            key = CountryItemKeyAt({ (it as com.example.a44sim.data.model.SmsCountry).countrySlug.ifEmpty { it.name } }, list),
            contentType = CountryItemContentTypeAt(CountryItemNullType, list)
        ) { SmsCountryItem(list[it], service, list, colors, viewModel) }
    }
    // The dialog is drawn while showBuyConfirmDialog is set and reads the pending country itself.
    if (viewModel.showBuyConfirmDialog) BuyConfirmDialog(viewModel, colors, service)
}

@Composable
private fun BuyConfirmDialog(viewModel: AppViewModel, colors: SimColors, service: SmsService) {
    // Without a pending country the dialog draws nothing, even when showBuyConfirmDialog is set.
    val country = viewModel.pendingBuyCountry ?: return
    // A positive actualPrice wins, and 0 or less falls back to the service's price; for example,
    // actualPrice 0 with a service price of 0.5 gives 0.5.
    val countryPrice = if (country.actualPrice > 0) country.actualPrice else service.price
    // "Any operator" (the order's default, "any") leads the choices at the country's price.
    val ops = if (country.operators.isEmpty()) emptyList()
    else listOf(SmsOperator(country.operator, viewModel.t("sms.anyOperator"), countryPrice, country.available)) + country.operators
    // The cheapest operator in stock is chosen first; the price follows the chosen operator.
    val selected = remember(country) { mutableStateOf(country.operators.filter { it.qty > 0 }.minByOrNull { it.price }?.operator) }
    // remember(country) resets the choice when the pending country changes. For example, operator
    // A at 0.30 with qty 0 and operator B at 0.25 with qty 3 start with B selected and a price of
    // 0.25. If no operator is in stock, selected is null, so the price is countryPrice and
    // confirming sends country.operator.
    val price = ops.find { it.operator == selected.value }?.price ?: countryPrice
    AlertDialog(
        onDismissRequest = { viewModel.dismissBuyConfirm() },
        title = { Text("${service.name} · ${country.name}", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = colors.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The operator row appears only when the country lists operators; the chip content
                // receives the selected state, and the price above follows whatever that state
                // holds.
                if (ops.isNotEmpty()) {
                    val opItem = OperatorItemContent(ops, colors, selected, viewModel)
                    Text(viewModel.t("sms.selectOperator"), color = colors.muted, fontSize = 12.sp)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(
                            ops.size,
                            key = OperatorItemKeyAt({ (it as SmsOperator).operator }, ops),
                            contentType = OperatorItemContentTypeAt(OperatorItemNullType, ops)
                        ) { opItem(this, it) }
                    }
                }
                // Shows the price that confirming will send, above the current balance.
                SimLabelValue(viewModel.t("sms.youPay"), viewModel.formatPrice(price), colors, strong = true)
                SimLabelValue(viewModel.t("common.balance"), viewModel.formattedBalance(), colors)
            }
        },
        confirmButton = {
            if (country.available <= 0) Text(viewModel.t("sms.outOfStock"), color = colors.danger, fontWeight = FontWeight.Bold)
            else Button(
                onClick = { viewModel.confirmBuySmsNumber(selected.value ?: country.operator, price) },
                enabled = !viewModel.isBuyingNumber,
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.accentForeground),
                shape = RoundedCornerShape(12.dp)
            ) { Text(viewModel.t(if (viewModel.isBuyingNumber) "sms.buying" else "sms.buyNumber"), fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.dismissBuyConfirm() }) { Text(viewModel.t("common.cancel"), color = colors.muted) }
        },
        containerColor = colors.surface,
        shape = RoundedCornerShape(18.dp)
    )
}

@Composable
private fun SmsActive(viewModel: AppViewModel, colors: SimColors) {
    val context = LocalContext.current
    // This page has no back arrow and no balance in its header.
    SubHeader(viewModel.t("sms.activeTitle"), viewModel, showBack = false, showBalance = false)
    // Without an active number only the header is drawn.
    val sms = viewModel.activeSms ?: return
    // expiresSeconds is counted down in place by the view model; the tick re-reads it each second.
    var tick by remember { mutableIntStateOf(0) }
    // The loop lives as long as this sms object; a new active number restarts it, and leaving the
    // page cancels it.
    LaunchedEffect(sms) { while (true) { delay(1000); tick++ } }
    // Reading tick makes this line run again every second. tick counts up from 0, so the test
    // holds and serves only as that read; negative remaining seconds show as 0.
    val left = if (tick >= 0) sms.expiresSeconds.coerceAtLeast(0) else 0
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(viewModel.t("sms.activeSub"), color = colors.muted, fontSize = 13.sp)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(18.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ServiceLogo(sms.serviceIconUrl, sms.serviceKey, size = 32.dp)
                Text(sms.serviceName, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                CountryFlagBadge(flagUrl = sms.countryFlagUrl, code = sms.countryCode, size = 26.dp, radius = 20.dp)
                Text(sms.countryName, color = colors.muted, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(sms.number, color = colors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont, modifier = Modifier.weight(1f))
                IconButton(onClick = { viewModel.copyText(context, "number", sms.number, viewModel.t("common.copied")) }) {
                    Icon(Icons.Default.ContentCopy, viewModel.t("common.copy"), tint = colors.accent)
                }
            }
            // Minutes and two-digit seconds, so 125 gives 2:05; under one minute the text turns to
            // the danger colour.
            Text("%d:%02d".format(left / 60, left % 60), color = if (left < 60) colors.danger else colors.accent, fontSize = 13.sp, fontFamily = appMonoFont, fontWeight = FontWeight.Bold)
        }
        // Copied to a local so the null checks below smart-cast it to String.
        val otp = sms.otp
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(if (otp != null) colors.accentSurface else colors.surface2)
                .border(1.dp, if (otp != null) colors.accent else colors.border, RoundedCornerShape(18.dp)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Until a code arrives the box shows a spinner and a waiting text; with a code it
            // switches to accent colours and shows the code with a copy button.
            if (otp == null) {
                CircularProgressIndicator(Modifier.size(22.dp), color = colors.accent, strokeWidth = 2.dp)
                Text(viewModel.t("sms.waitingCode"), color = colors.muted, fontSize = 13.sp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(otp, color = colors.accent, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont, letterSpacing = 4.sp)
                    IconButton(onClick = { viewModel.copyText(context, "code", otp, viewModel.t("common.copied")) }) {
                        Icon(Icons.Default.ContentCopy, viewModel.t("common.copy"), tint = colors.accent)
                    }
                }
                // The full message text, when present, appears under the code.
                sms.smsBody?.let { Text(it, color = colors.muted, fontSize = 12.sp) }
            }
        }
        Text(viewModel.t("sms.cantReceive"), color = colors.muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons only call the view model; this page changes no state of its own here.
            OutlinedButton(onClick = { viewModel.cancelActiveNumber() }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text(viewModel.t("sms.cancelAndRefund"), color = colors.danger, fontSize = 13.sp)
            }
            Button(
                onClick = { viewModel.finishActiveNumber() }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.accentForeground)
            ) { Text(viewModel.t("sms.finish"), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/** Search box of the list screens. */
@Composable
internal fun SimSearchField(value: String, hint: String, colors: SimColors, onChange: (String) -> Unit) {
    Row(
        Modifier.padding(horizontal = 18.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Default.Search, null, tint = colors.muted, modifier = Modifier.size(18.dp))
        // The decoration box puts the hint under the input only while the value is empty; field()
        // must still be called, or no text or cursor is drawn.
        BasicTextField(
            value, onChange, Modifier.weight(1f), singleLine = true,
            textStyle = TextStyle(color = colors.text, fontSize = 14.sp),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { field ->
                Box { if (value.isEmpty()) Text(hint, color = colors.muted, fontSize = 14.sp); field() }
            }
        )
    }
}

/** Pill chip for sort and filter choices that no list piece draws. */
@Composable
internal fun SimSortChip(label: String, selected: Boolean, colors: SimColors, onClick: () -> Unit) {
    // A selected chip uses an accent background, border and bold text; the 999 dp radius makes a
    // full pill at any height.
    Box(
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(if (selected) colors.accentSurface else colors.surface)
            .border(1.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(label, color = if (selected) colors.accent else colors.muted, fontSize = 11.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
    }
}

@Composable
internal fun SimSpinner(colors: SimColors) {
    // Centres a 28 dp spinner in a full-width box with 40 dp vertical padding, used as a list item
    // while loading.
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = colors.accent, strokeWidth = 2.5.dp)
    }
}

@Composable
internal fun SimLabelValue(label: String, value: String, colors: SimColors, strong: Boolean = false) {
    // The label takes all free width, which pushes the value to the right edge; strong values are
    // larger and accent-coloured, as for the price in the buy dialog.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = if (strong) colors.accent else colors.text, fontSize = if (strong) 16.sp else 14.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont)
    }
}
