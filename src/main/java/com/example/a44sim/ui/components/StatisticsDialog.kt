/*
 * Shows a bottom sheet of price statistics for viewModel.statsService, and shows nothing while
 * that is null. It reads filteredStatsRows and isStatsLoading from the view model. It lays out a
 * header, a row of period chips and a row of sort chips, then a spinner, an empty message or a
 * scrollable list. Chip and row content is built by PeriodChipContent, StatisticsDialogItem and
 * StatisticsRowItem from the same lists the lazy rows index into, so each list's order decides
 * what an index draws. Dismissing the sheet calls viewModel.dismissStats.
 */
package com.example.a44sim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.StatsRow
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * The price statistics sheet for viewModel.statsService: period chips, sort chips and one row per
 * country and operator; a tapped row orders from that country.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsDialog(viewModel: AppViewModel) {
    val sim = LocalSimColors.current
    // The sheet is composed only while statsService is non-null, so clearing it removes the sheet.
    val service = viewModel.statsService ?: return
    // Each pair is a key and its label. Chips are addressed by their index in this list.
    val periods = listOf("24frs" to "24h", "7d" to "7 days", "30d" to "30 days")
    val sorts = listOf("rate" to "Best rate", "price" to "Cheapest", "qty" to "In stock")
    val rows = viewModel.filteredStatsRows
    // Casts its argument to a Pair and returns the first element. For example, ("7d" to "7 days")
    // gives "7d".
    val first: (Any?) -> Any? = { (it as Pair<*, *>).first }
    val periodChip = PeriodChipContent(periods, viewModel, sim)
    val sortChip = StatisticsDialogItem(sorts, viewModel, sim)
    val rowItem = StatisticsRowItem(rows, sim, viewModel, service)
    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height. Any dismiss
    // gesture goes to viewModel.dismissStats.
    ModalBottomSheet(
        onDismissRequest = { viewModel.dismissStats() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = sim.surface
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ServiceLogo(service.iconUrl, service.key, size = 34.dp)
                Column {
                    Text(viewModel.t("home.statistics"), color = sim.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(service.name, color = sim.muted, fontSize = 12.5.sp)
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.padding(top = 14.dp)) {
                // items receives a count rather than the list, so key and contentType are
                // functions of an index. lookupKey falls back to the index itself when no key is
                // found.
                items(periods.size, key = lookupKey(PeriodItemsIndexKey(first, periods)), contentType = PeriodItemsIndexType(PeriodItemsDefaultType, periods)) { index ->
                    periodChip(this, index)
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.padding(top = 8.dp, bottom = 12.dp)) {
                items(sorts.size, key = lookupKey(SortItemsIndexKey(first, sorts)), contentType = SortItemsIndexType(SortItemsDefaultType, sorts)) { index ->
                    with(sortChip) { Content(index) }
                }
            }
            when {
                // Loading is checked before emptiness, so an empty list during a fetch shows the
                // spinner rather than the empty message.
                viewModel.isStatsLoading -> Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = sim.accent, strokeWidth = 2.5.dp)
                }
                rows.isEmpty() -> Text("No offers right now", color = sim.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 32.dp).align(Alignment.CenterHorizontally))
                else -> LazyColumn(Modifier.heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Each row is keyed by country slug and operator joined with "/", for example
                    // "germany/any". LazyColumn requires unique keys, so two rows with the same
                    // slug and operator would clash. The 440dp height cap keeps the list scrolling
                    // inside the sheet instead of stretching it.
                    items(
                        rows.size,
                        key = lookupKey(IndexedKeyLambda({ (it as StatsRow).let { r -> r.countrySlug + "/" + r.operator } }, rows)),
                        contentType = IndexedContentTypeLambda(NullKeyLambda(), rows)
                    ) { index -> rowItem(this, index) }
                }
            }
        }
    }
}

/** A lazy-list key from a key lookup; an item without a key falls back to its index. */
private fun lookupKey(lookup: (Int) -> Any?): (Int) -> Any = { lookup(it) ?: it }
