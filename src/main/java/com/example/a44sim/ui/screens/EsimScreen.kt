/*
 * Shows the eSIM buying flow as four views chosen by viewModel.currentScreen: the destination list
 * with category and sort chips, the plan list for the chosen destination, a confirmation card, and
 * the result with QR code, activation code and setup steps. Each view reads its data from the view
 * model and sends taps back to it, so selections and purchase state live there across the steps.
 * The plan list works in package indexes, and the confirm and done views read selectedPackageIndex
 * and latestPurchasedEsim.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.a44sim.data.model.EsimDestination
import com.example.a44sim.data.model.RegionalBundle
import com.example.a44sim.ui.components.SimCard
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/** Routes "esim-cty", "esim-pkg", "esim-pay" and "esim-done". */
@Composable
fun EsimScreen(viewModel: AppViewModel) {
    val colors = LocalSimColors.current
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // Any screen name not matched, esim-cty included, falls through to the destination list.
        when (viewModel.currentScreen) {
            "esim-pkg" -> EsimPackages(viewModel, colors)
            "esim-pay" -> EsimPay(viewModel, colors)
            "esim-done" -> EsimDone(viewModel, colors)
            else -> EsimDestinations(viewModel, colors)
        }
    }
}

/**
 * The chip, destination and bundle lists are typed List<Any?> to fit the shared key and
 * content-type helpers; each key lambda casts the item back, hence the unchecked-cast suppression.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun ColumnScope.EsimDestinations(viewModel: AppViewModel, colors: SimColors) {
    SubHeader(viewModel.t("esim.whereTraveling"), viewModel, showBack = viewModel.canGoBack(), showBalance = true)
    SimSearchField(viewModel.esimSearchQuery, viewModel.t("esim.searchDestinations"), colors, { viewModel.esimSearchQuery = it })
    // Category chips: (category key, icon, label); the key is what esimCategory holds.
    val cats: List<Any?> = listOf(
        Triple("All", null, viewModel.t("common.all")), Triple("Countries", null, "Countries"),
        Triple("Regional", null, "Regional"), Triple("Global", null, "Global")
    )
    val catItem = EsimDestinationPickerItemContent(cats, viewModel, colors)
    LazyRow(
        Modifier.padding(top = 10.dp),
        contentPadding = PaddingValues(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // Chip keys are the first value of each Triple, so the four categories keep stable
        // identities; the !! relies on no key being null.
        items(
            cats.size,
            key = EsimPickerKeyForSecond({ (it as Triple<*, *, *>).first!! }, cats),
            contentType = EsimDestinationPickerContentType(EsimPickerDefaultContentType, cats)
        ) { catItem(this, it) }
    }
    Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each sort chip is selected when esimSortBy equals its key; a tap writes that key, which
        // also fires the scroll-to-top effect below.
        listOf("popularity" to "Popular", "price" to "Price").forEach { (key, label) ->
            SimSortChip(label, viewModel.esimSortBy == key, colors) { viewModel.esimSortBy = key }
        }
        // The weighted spacer pushes the my-eSIMs link to the row's end.
        Spacer(Modifier.weight(1f))
        Text(
            viewModel.t("nav.myEsims") + " →", color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { viewModel.go("my-esims") }.padding(horizontal = 8.dp, vertical = 5.dp)
        )
    }
    val dests: List<Any?> = viewModel.filteredEsimDestinations
    val destItem = EsimDestinationItem(dests, colors, viewModel)
    val bundles: List<Any?> = viewModel.regionalBundles
    // bundleContent is built from viewModel.regionalBundles, the same list that bundles supplies
    // for the count and keys below.
    val bundleContent = esimPickerItemContent(viewModel.regionalBundles, colors, viewModel)
    // A new sort or category shows its list from the top, not from the row that was first before.
    val listState = rememberLazyListState()
    LaunchedEffect(viewModel.esimSortBy, viewModel.esimCategory) { listState.scrollToItem(0) }
    LazyColumn(
        Modifier.weight(1f),
        state = listState,
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The spinner shows only while loading with no rows yet, so a reload keeps the current
        // rows on screen.
        if (viewModel.isEsimDestinationsLoading && dests.isEmpty()) item { SimSpinner(colors) }
        items(
            dests.size,
            key = EsimDestinationKey({ (it as EsimDestination).location.ifEmpty { it.code } }, dests) as (Int) -> Any,
            contentType = EsimDestinationContentType(EsimDestinationNoContentType, dests)
        ) { with(destItem) { DestinationItem(it) } }
        // Regional bundles are added only when the search box is blank, so a search lists
        // destinations alone.
        if (viewModel.esimSearchQuery.isBlank()) {
            item { Text("Regional bundles", color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp)) }
            items(
                bundles.size,
                key = EsimPickerKeyFor({ "bundle:" + (it as RegionalBundle).name }, bundles),
                contentType = EsimPickerContentTypeFor(EsimPickerDefaultKey, bundles),
                itemContent = bundleContent
            )
        }
    }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun ColumnScope.EsimPackages(viewModel: AppViewModel, colors: SimColors) {
    val dest = viewModel.selectedEsimDestination
    SubHeader(dest?.name ?: viewModel.t("esim.choosePlan"), viewModel, showBack = true, showBalance = true)
    // Without a selected destination only the header is drawn, titled with the choose-plan text
    // instead of a name.
    if (dest == null) return
    Text(viewModel.t("esim.choosePlan"), color = colors.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
    // Positions map to indexes of esimPackages, which is what the package rows select by.
    val indexes: List<Any?> = viewModel.esimPackages.indices.toList()
    // pkgItem gets its own index list built the same way as indexes, so each position matches the
    // same package index.
    val pkgItem = EsimPackageItemContent(viewModel.esimPackages.indices.toList(), viewModel, dest, colors)
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // As with destinations, the spinner shows only while loading with no packages yet.
        if (viewModel.isEsimPackagesLoading && indexes.isEmpty()) item { SimSpinner(colors) }
        items(
            indexes.size,
            key = EsimPackagePickerKey(EsimPackagePickerNullKey, indexes) as (Int) -> Any,
            contentType = EsimPackagePickerContentType(NullContentType, indexes)
        ) { pkgItem(this, it) }
        // The total and buy button appear only once there is at least one package; the total is
        // getCurrentPackagePrice passed through formatPrice.
        if (indexes.isNotEmpty()) item {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(viewModel.t("esim.confirmTotal"), color = colors.muted, fontSize = 12.sp)
                    Text(viewModel.formatPrice(viewModel.getCurrentPackagePrice()), color = colors.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont)
                }
                SimPrimaryButton(viewModel.t("esim.buy"), colors) { viewModel.go("esim-pay") }
            }
        }
    }
}

@Composable
private fun EsimPay(viewModel: AppViewModel, colors: SimColors) {
    SubHeader(viewModel.t("esim.confirmTitle"), viewModel, showBack = true, showBalance = true)
    val dest = viewModel.selectedEsimDestination
    // getOrNull turns an index outside esimPackages into null, which hides the data and validity
    // rows and disables the confirm button.
    val pkg = viewModel.esimPackages.getOrNull(viewModel.selectedPackageIndex)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, bottom = 100.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(18.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A missing destination shows a dash.
            SimLabelValue(viewModel.t("esim.confirmDestination"), dest?.name ?: "—", colors)
            pkg?.let {
                SimLabelValue(viewModel.t("esim.confirmData"), "${it.dataGb} GB", colors)
                // The validity text is a format pattern filled with the package's day count.
                SimLabelValue(viewModel.t("esim.confirmValidity"), viewModel.t("esim.days").format(it.days), colors)
            }
            SimLabelValue(viewModel.t("common.balance"), viewModel.formattedBalance(), colors)
            SimLabelValue(viewModel.t("esim.confirmTotal"), viewModel.formatPrice(viewModel.getCurrentPackagePrice()), colors, strong = true)
        }
        // The confirm button needs a resolved package and stays disabled while isBuyingEsim is
        // true, so a second tap cannot start another purchase during the first.
        SimPrimaryButton(viewModel.t("esim.confirmBuy"), colors, Modifier.fillMaxWidth(), enabled = pkg != null && !viewModel.isBuyingEsim) { viewModel.payEsim() }
    }
}

@Composable
private fun EsimDone(viewModel: AppViewModel, colors: SimColors) {
    val context = LocalContext.current
    // This header has no back arrow and no balance; the two buttons at the bottom are the way out.
    SubHeader(viewModel.t("esim.readyTitle"), viewModel, showBack = false, showBalance = false)
    val esim = viewModel.latestPurchasedEsim
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(viewModel.t("esim.doneBody"), color = colors.muted, fontSize = 13.sp)
        // The QR image and the activation code each appear only when the latest purchase has that
        // value; the white background gives the QR code a white backdrop whatever the theme
        // colours are.
        esim?.qrCodeUrl?.let { url ->
            AsyncImage(
                model = url, contentDescription = "QR code",
                modifier = Modifier.align(Alignment.CenterHorizontally).size(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            )
        }
        esim?.activationCode?.let { code ->
            Text(viewModel.t("esim.manualCode"), color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A tap copies the raw activation code under the clip label "activation code".
            EsimCodeBox(code, colors) { viewModel.copyText(context, "activation code", code, viewModel.t("common.copied")) }
            Text(viewModel.t("esim.tapToCopy"), color = colors.muted, fontSize = 12.sp)
        }
        Text(viewModel.t("esim.setupGuide"), color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // For each platform the step lines use keys setup.<os>Step1 to setup.<os>Step5, so five
        // steps are shown per platform.
        listOf("ios", "android").forEach { os ->
            SimCard {
                Text(viewModel.t("setup.${os}Title"), color = colors.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                (1..5).forEach { Text("$it. ${viewModel.t("setup.${os}Step$it")}", color = colors.muted, fontSize = 12.5.sp) }
            }
        }
        // Both exits go through navigateTab, one to my-esims and one to home.
        SimPrimaryButton(viewModel.t("esim.myTitle"), colors, Modifier.fillMaxWidth()) { viewModel.navigateTab("my-esims") }
        OutlinedButton(onClick = { viewModel.navigateTab("home") }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text(viewModel.t("nav.home"), color = colors.text)
        }
    }
}

/** The activation code, in mono type; a tap copies it. */
@Composable
internal fun EsimCodeBox(code: String, colors: SimColors, onCopy: () -> Unit) {
    // Clipping before background and clickable rounds both the fill and the tap ripple to the 12dp
    // border shape.
    Text(
        code, color = colors.accent, fontSize = 13.sp, fontFamily = appMonoFont, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.accentSurface)
            .border(1.dp, colors.accent, RoundedCornerShape(12.dp)).clickable(onClick = onCopy).padding(12.dp)
    )
}

@Composable
internal fun SimPrimaryButton(text: String, colors: SimColors, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Unlike PrimaryButton, this takes a modifier and an enabled flag from the caller and sets no
    // disabled colours, so a disabled button uses the theme's defaults.
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.accentForeground)
    ) { Text(text, fontWeight = FontWeight.Bold, fontSize = 14.sp) }
}
