/*
 * Builds the home tab as one LazyColumn: an optional banner carousel and a universal search field,
 * then either search results or the regular content of entry cards, category chips, the first
 * three eSIM destinations and up to five recent history records. The lists come from the view
 * model. The carousel index is also owned by the view model, and two effects keep the pager and
 * that index in step. Two effects at the top load history once for a signed-in session and hand
 * off when showBuyConfirmDialog turns true.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Home: balance, the banner carousel, universal search over services and eSIM destinations, the
 * ways into numbers and eSIMs, eSIM categories, the statistics entry and recent numbers.
 */
@Composable
fun HomeScreen(viewModel: AppViewModel) {
    val sim = LocalSimColors.current
    val query = viewModel.universalSearchQuery
    // Keyed on Unit, so this runs once when the home screen enters composition, and loads history
    // only for a signed-in session.
    LaunchedEffect(Unit) { if (viewModel.sessionManager.isLoggedIn()) viewModel.loadHistory() }
    // A statistics row tapped here asks to confirm a purchase; that dialog belongs to the countries screen.
    LaunchedEffect(viewModel.showBuyConfirmDialog) { if (viewModel.showBuyConfirmDialog) viewModel.go("sms-cty") }

    Column(Modifier.fillMaxSize().background(sim.bg)) {
        SubHeader("44SIM", viewModel, showBack = false, showBalance = true, showNotification = true)
        LazyColumn(
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With no banners the carousel item is left out entirely, so no empty space is
            // reserved.
            if (viewModel.banners.isNotEmpty()) item { BannerCarousel(viewModel) }
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { viewModel.universalSearchQuery = it },
                    placeholder = { Text(viewModel.t("common.search"), color = sim.muted) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = sim.muted) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = sim.text, unfocusedTextColor = sim.text, cursorColor = sim.accent,
                        focusedBorderColor = sim.accent, unfocusedBorderColor = sim.border,
                        focusedContainerColor = sim.surface, unfocusedContainerColor = sim.surface,
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // A non-blank query shows the results in place of everything below the search field;
            // returning from the builder skips the entry cards, chips, destinations and recent
            // orders.
            if (query.isNotBlank()) {
                searchResults(viewModel, sim)
                return@LazyColumn
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    EntryCard(Icons.Default.Sms, viewModel.t("home.smsTitle"), viewModel.t("home.smsSub")) { viewModel.navigateTab("sms-svc") }
                    EntryCard(Icons.Default.Public, viewModel.t("home.esimTitle"), viewModel.t("home.esimSub")) { viewModel.navigateTab("esim-cty") }
                    EntryCard(Icons.Default.BarChart, viewModel.t("home.statistics"), viewModel.t("home.browsePrices")) { viewModel.openStats() }
                }
            }
            // Each category is a Triple of key, no icon and a label equal to the key, the same
            // shape the eSIM screen's chips use.
            val categories = listOf("All", "Countries", "Regional", "Global").map { Triple<String, Int?, String>(it, null, it) }
            item {
                val chip = HomeScreenItemContent(categories, viewModel, sim)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.padding(top = 6.dp)) {
                    // Keys come from each Triple's first value, falling back to the index if the
                    // helper returns null; every chip has the "category" content type.
                    items(
                        categories.size,
                        key = { ItemKeyAt<Triple<String, Int?, String>>({ it.first }, categories)(it) ?: it },
                        contentType = ItemContentTypeAt<Triple<String, Int?, String>>({ "category" }, categories)
                    ) { index -> chip(this, index) }
                }
            }
            // Only the first three filtered destinations are shown, with no keys, so rows are
            // tracked by position.
            val destinations = viewModel.filteredEsimDestinations.take(3)
            val destItem = EsimDestinationItem(destinations, sim, viewModel)
            items(destinations.size, contentType = NullContentType) { index -> with(destItem) { DestinationItem(index) } }
            // At most five recent records; the heading and view-all link appear only when there is
            // at least one.
            val recent = viewModel.historyList.take(5)
            if (recent.isNotEmpty()) {
                item {
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(viewModel.t("home.recentOrders"), color = sim.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(viewModel.t("home.viewAll"), color = sim.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { viewModel.navigateTab("history") })
                    }
                }
                val recentItem = HistoryItemContent(recent, viewModel, sim)
                items(recent.size, contentType = NullContentType) { index -> recentItem(index) }
            }
        }
    }
}

/** Services and eSIM destinations matching the universal search, drawn by their list pieces. */
private fun LazyListScope.searchResults(viewModel: AppViewModel, sim: SimColors) {
    val services = viewModel.universalFilteredServices
    val destinations = viewModel.universalFilteredDestinations
    // The count adds both lists, so three services and two destinations read "5 results"; with
    // both empty it says "Nothing found".
    item {
        Text(
            if (services.isEmpty() && destinations.isEmpty()) "Nothing found" else "${services.size + destinations.size} results",
            color = sim.muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp)
        )
    }
    // Services come first, then destinations, each drawn by the same item helpers as the regular
    // lists.
    val serviceItem = SmsServiceItem(services, sim, viewModel)
    items(services.size, contentType = NullContentType) { index -> serviceItem.invoke(this, index) }
    val destItem = EsimDestinationItem(destinations, sim, viewModel)
    items(destinations.size, contentType = NullContentType) { index -> with(destItem) { DestinationItem(index) } }
}

@Composable
private fun BannerCarousel(viewModel: AppViewModel) {
    val sim = LocalSimColors.current
    val context = LocalContext.current
    val banners = viewModel.banners
    val pagerState = rememberPagerState(pageCount = { banners.size })
    // The view model owns the index (timer, next, prev, pick); the pager follows it, and a swipe
    // reports the settled page back.
    LaunchedEffect(viewModel.activeBannerIndex) {
        // The range check skips an index with no page. The currentPage check skips animating when
        // a swipe has already landed on that page, so reporting the swipe back does not start a
        // second animation.
        if (viewModel.activeBannerIndex in banners.indices && pagerState.currentPage != viewModel.activeBannerIndex) {
            pagerState.animateToPage(viewModel.activeBannerIndex)
        }
    }
    // Runs on first composition with the starting settled page and again whenever a swipe or
    // animation settles, reporting that page through selectBanner.
    LaunchedEffect(pagerState.settledPage) { viewModel.selectBanner(pagerState.settledPage) }
    // compact or small gives 120dp, tall or large gives 200dp, and any other value gives 160dp.
    val height = when (viewModel.bannerHeight) { "compact", "small" -> 120.dp; "tall", "large" -> 200.dp; else -> 160.dp }
    Box(Modifier.fillMaxWidth().padding(top = 2.dp)) {
        HorizontalPager(state = pagerState, pageSpacing = 10.dp, modifier = Modifier.fillMaxWidth().height(height)) { page ->
            val banner = banners[page]
            // The banner is clickable only when its link is not blank.
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).background(sim.surface2).border(1.dp, sim.border, RoundedCornerShape(16.dp))
                    .clickable(enabled = banner.link.isNotBlank()) { viewModel.openUrl(context, banner.link) },
                contentAlignment = Alignment.Center
            ) {
                // The alt text is drawn first and the image over it, so the text shows while the
                // image is loading or absent and is covered once the image paints.
                Text(banner.alt, color = sim.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
                AsyncImage(model = banner.imageUrl, contentDescription = banner.alt, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
        // Arrows and dots appear only with more than one banner.
        if (banners.size > 1) {
            CarouselArrow(Icons.Default.ChevronLeft, "Previous banner", Modifier.align(Alignment.CenterStart)) { viewModel.prevBanner() }
            CarouselArrow(Icons.Default.ChevronRight, "Next banner", Modifier.align(Alignment.CenterEnd)) { viewModel.nextBanner() }
            Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The active dot is 9dp in the accent colour and the others are 7dp in muted at
                // half alpha; descriptions are 1-based, so index 0 reads "Banner 1".
                banners.indices.forEach { i ->
                    Box(
                        Modifier.size(if (i == viewModel.activeBannerIndex) 9.dp else 7.dp).clip(CircleShape)
                            .background(if (i == viewModel.activeBannerIndex) sim.accent else sim.muted.copy(alpha = 0.5f))
                            .clickable { viewModel.selectBanner(i) }.semantics { contentDescription = "Banner ${i + 1}" }
                    )
                }
            }
        }
    }
}

/**
 * A 30dp round button on a translucent surface, padded 6dp in from the carousel edge it is aligned
 * to.
 */
@Composable
private fun CarouselArrow(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    val sim = LocalSimColors.current
    Box(
        modifier.padding(horizontal = 6.dp).size(30.dp).clip(CircleShape).background(sim.surface.copy(alpha = 0.8f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Icon(icon, contentDescription = label, tint = sim.text, modifier = Modifier.size(20.dp)) }
}

@Composable
private fun EntryCard(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    val sim = LocalSimColors.current
    // The whole row is the tap target, and clipping before clickable keeps the ripple inside the
    // 16dp rounded border.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(sim.surface).border(1.dp, sim.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(sim.accentSurface), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = sim.accent, modifier = Modifier.size(22.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = sim.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = sim.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, contentDescription = null, tint = sim.muted, modifier = Modifier.size(13.dp))
    }
}
