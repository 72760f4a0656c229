/*
 * Renders the profile tab: a fixed header above a scrolling column with an account card, two
 * counters, a quick-settings card, a settings list built from view-model data, a sign-in or
 * sign-out button, a footer label and, when opened, a default-country picker dialog. Nearly all
 * state lives in AppViewModel; the screen reads it during composition and changes it on click
 * through view-model methods or by setting showLiveSupportDialog. The only local state is the
 * scroll position and whether the picker is open. On first composition it asks the view model to
 * load the profile, and login status is re-read from the session manager wherever a branch depends
 * on it.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.util.IconResolver
import com.example.a44sim.ui.components.CountryFlagBadge
import com.example.a44sim.ui.components.SubHeader
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Builds the whole screen from viewModel. The modifier parameter is applied only to the outer
 * column; the inner scrolling column starts its own Modifier chain, so a caller can size or place
 * the screen but cannot pad the scrolling content.
 */
@Composable
fun ProfileScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Color set taken from the theme's composition local; most surface, border and text colors
    // below come from it, so a theme switch recolors the screen without any change here.
    val sim = LocalSimColors.current
    // Remembered so the scroll position survives recomposition. The picker dialog creates its own
    // separate scroll state for its list.
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // Open flag for the default-country dialog. Only the "Default country" settings row sets it;
    // dismiss, Cancel and choosing a country clear it. As remembered state it starts closed again
    // whenever the screen re-enters composition.
    var showCountryPicker by remember { mutableStateOf(false) }
    
    // Keyed on Unit, so loadProfile runs once when the screen enters composition, not on each
    // recomposition; it runs again only if the screen leaves composition and is shown anew.
    LaunchedEffect(Unit) {
        viewModel.loadProfile()
    }

    // Two nested columns keep SubHeader fixed at the top while only the inner column scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(sim.bg)
    ) {
        // Top header banner
        SubHeader(
            title = viewModel.t("profile.title"),
            viewModel = viewModel,
            showBack = false,
            showNotification = true
        )

        // Padding is applied after verticalScroll, so it pads the scrolled content itself: the
        // 100.dp bottom inset adds extra room after the footer at the end of the scroll, rather
        // than shrinking the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(start = 18.dp, end = 18.dp, bottom = 100.dp)
        ) {
            // User profile info card
            val userName = viewModel.currentUser?.username ?: viewModel.sessionManager.username ?: if (viewModel.sessionManager.isGuestMode) "Guest User" else viewModel.t("profile.signIn")
            // Same fallback order as the name above: the loaded user's email, then the session
            // email, then a fixed hint chosen by guest mode. For example, with no user, no stored
            // email and guest mode off, this gives "Tap to sign in". Unlike the name, these hints
            // are literal strings and are not passed through t().
            val userEmail = viewModel.currentUser?.email ?: viewModel.sessionManager.email ?: if (viewModel.sessionManager.isGuestMode) "Guest mode" else "Tap to sign in"
            // Initials are the first two characters of whichever name won, upper-cased: "alice"
            // gives "AL", a one-letter name gives a single letter, an empty name leaves the badge
            // blank, and a signed-out user sees the first two letters of the translated sign-in
            // text.
            val avatarLetters = userName.take(2).uppercase()

            // The whole card is clickable, but the handler acts only when the session is not
            // logged in, sending the user to "auth" through swap. For a logged-in user a tap does
            // nothing beyond the ripple.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(sim.surface)
                    .border(1.dp, sim.border, RoundedCornerShape(18.dp))
                    .clickable {
                        if (!viewModel.sessionManager.isLoggedIn()) {
                            viewModel.swap("auth")
                        }
                    }
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Avatar initials badge
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(sim.surface2),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = avatarLetters,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = sim.text,
                        fontFamily = appMonoFont
                    )
                }

                // Left-aligned Name and Email column
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // Name and email are held to one line with an ellipsis so a long address
                    // cannot make the card taller; their column's weight(1f) gives them whatever
                    // width remains after the 50.dp avatar and the 14.dp gap.
                    Text(
                        text = userName,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = sim.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = userEmail,
                        fontSize = 12.5.sp,
                        color = sim.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }

            // 2-Col stats overview row ("Numbers used" / "eSIMs bought")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Stat block 1 (Numbers used)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(15.dp))
                        .background(sim.surface)
                        .border(1.dp, sim.border, RoundedCornerShape(15.dp))
                        .padding(15.dp)
                ) {
                    // The counter is shown with plain toString, with no grouping or formatting, so
                    // a count of 1200 appears as "1200".
                    Text(
                        text = viewModel.numbersUsedCount.toString(),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = sim.text,
                        fontFamily = appMonoFont
                    )
                    Text(
                        text = viewModel.t("profile.numbersUsed"),
                        fontSize = 11.5.sp,
                        color = sim.muted,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }

                // Stat block 2 (eSIMs bought)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(15.dp))
                        .background(sim.surface)
                        .border(1.dp, sim.border, RoundedCornerShape(15.dp))
                        .padding(15.dp)
                ) {
                    // Same layout as the first block. Both columns use weight(1f), so the two
                    // cards split the row width equally after the 9.dp gap.
                    Text(
                        text = viewModel.esimsBoughtCount.toString(),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = sim.text,
                        fontFamily = appMonoFont
                    )
                    Text(
                        text = viewModel.t("profile.esimsBought"),
                        fontSize = 11.5.sp,
                        color = sim.muted,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }

            // Quick Settings Card Layout (Language & Currency, Appearance, Live Support)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(sim.surface)
                    .border(1.dp, sim.border, RoundedCornerShape(16.dp))
            ) {
                // 1. Language & Currency
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // One call flips language and currency together. The subtitle and
                            // badge below both read isBangla, so they switch when the screen
                            // recomposes with the new value.
                            viewModel.toggleLanguageAndCurrency()
                        }
                        .padding(vertical = 15.dp, horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Decorative icon: a null contentDescription keeps accessibility services from
                    // announcing it. The other icons in these rows follow the same rule.
                    Icon(
                        imageVector = Icons.Default.Language,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = sim.accent
                    )
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            text = viewModel.t("profile.languageCurrency"),
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = sim.text,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Language and currency names are both picked from the single isBangla
                        // flag, so the subtitle can never show one language with the other
                        // language's currency.
                        val currentLangName = if (viewModel.isBangla) "বাংলা" else "English"
                        val currentCurrName = if (viewModel.isBangla) "টাকা (BDT)" else "Dollar (USD)"
                        Text(
                            text = "$currentLangName · $currentCurrName",
                            fontSize = 12.sp,
                            color = sim.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 1.dp)
                        )
                    }
                    // Toggle Active representation
                    val displayToggle = if (viewModel.isBangla) "বাংলা (৳ BDT)" else "English ($ USD)"
                    // The badge repeats the current choice with its currency symbol. It has no
                    // click handler of its own, so a tap on it is handled by the row's toggle.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(sim.accentSurface)
                            .border(1.dp, sim.accent.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = displayToggle,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = sim.accent,
                            maxLines = 1
                        )
                    }
                }

                HorizontalDivider(thickness = 1.dp, color = sim.border)

                // 2. Appearance (Dark Mode Toggle)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Toggles the theme through the view model. The icon and the
                            // "Dark"/"Light" text below are both chosen from isDarkTheme, and that
                            // text is a literal that is not translated.
                            viewModel.toggleTheme()
                        }
                        .padding(vertical = 15.dp, horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        imageVector = if (viewModel.isDarkTheme) Icons.Default.DarkMode else Icons.Default.LightMode,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = sim.accent
                    )
                    Text(
                        text = viewModel.t("profile.appearance"),
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Medium,
                        color = sim.text,
                        modifier = Modifier.weight(1f)
                    )
                    // States Value descriptor
                    Text(
                        text = if (viewModel.isDarkTheme) "Dark" else "Light",
                        fontSize = 12.5.sp,
                        color = sim.muted
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = sim.muted
                    )
                }

                HorizontalDivider(thickness = 1.dp, color = sim.border)

                // 3. Live Support (Support & Help interactive tile)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The support dialog is not drawn anywhere in this screen; this row
                            // only sets the view-model flag. The "Help & support" settings entry
                            // sets the same flag.
                            viewModel.showLiveSupportDialog = true
                        }
                        .padding(vertical = 15.dp, horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.HeadsetMic,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = sim.accent
                    )
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            text = viewModel.t("profile.support"),
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Medium,
                            color = sim.text
                        )
                        Text(
                            text = viewModel.t("profile.supportSub"),
                            fontSize = 11.5.sp,
                            color = sim.muted,
                            modifier = Modifier.padding(top = 1.dp)
                        )
                    }
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = sim.muted
                    )
                }
            }

            // Change Password Subscreen Link
            if (viewModel.sessionManager.isLoggedIn()) {
                // Shown only while logged in. It navigates with go("password"), whereas the card
                // and the bottom button use swap("auth"). Its label is a literal that is not
                // passed through t().
                OutlinedButton(
                    onClick = { viewModel.go("password") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp),
                    content = { Text("Change password", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                )
            }

            // Settings list
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(sim.surface)
                    .border(1.dp, sim.border, RoundedCornerShape(16.dp))
            ) {
                // Rows come from settingsList in its order, and each click is dispatched by the
                // row's display name, so renaming an entry changes which branch handles it.
                // "Theme" and "Dark mode" both call toggleTheme. Any unmatched name falls to the
                // toast branch, which shows "name: value", or "Enabled" when the value is empty;
                // for example, a row named "Alerts" with an empty value toasts "Alerts: Enabled".
                viewModel.settingsList.forEachIndexed { index, settingRow ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Handle specific settings row clicks
                                when (settingRow.name) {
                                    "Theme" -> viewModel.toggleTheme()
                                    "Default country" -> {
                                        // This is the only branch that uses local state; the
                                        // dialog at the end of the scrolling column reads
                                        // showCountryPicker.
                                        showCountryPicker = true
                                    }
                                    "Currency" -> viewModel.toggleLanguageAndCurrency()
                                    "Dark mode" -> viewModel.toggleTheme()
                                    "Help & support" -> viewModel.showLiveSupportDialog = true
                                    else -> viewModel.showToast("${settingRow.name}: ${settingRow.value.ifEmpty { "Enabled" }}")
                                }
                            }
                            .padding(vertical = 14.dp, horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = settingRow.name,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = sim.text,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        
                        // The value text appears only when the entry's own value is non-empty,
                        // even for "Currency" and "Default country", whose displayed text is then
                        // replaced by the live currentCurrency or userDefaultCountry. An entry
                        // with an empty value shows just its name and the chevron.
                        if (settingRow.value.isNotEmpty()) {
                            val currentDisplayVal = when (settingRow.name) {
                                "Currency" -> viewModel.currentCurrency
                                "Default country" -> viewModel.userDefaultCountry
                                else -> settingRow.value
                            }
                            Text(
                                text = currentDisplayVal,
                                fontSize = 12.5.sp,
                                color = sim.muted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = sim.muted
                        )
                    }
                    // Dividers go only between rows: with three entries, indices 0 and 1 get a
                    // divider after them and index 2 does not. An empty list leaves just the
                    // bordered container with nothing inside.
                    if (index < viewModel.settingsList.size - 1) {
                        HorizontalDivider(thickness = 1.dp, color = sim.border)
                    }
                }
            }

            // Sign out / sign in button
            Button(
                onClick = {
                    if (viewModel.sessionManager.isLoggedIn()) {
                        // The same isLoggedIn check as the account card decides the action: a
                        // logged-in user is logged out, anyone else is sent to "auth". The label
                        // below repeats the check so the text matches the action.
                        viewModel.logout()
                    } else {
                        viewModel.swap("auth")
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = sim.danger
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .height(50.dp)
                    .border(1.dp, sim.border, RoundedCornerShape(14.dp)),
                shape = RoundedCornerShape(14.dp)
            ) {
                // The translation key is chosen from the login check, so the button reads as
                // sign-out or sign-in from the same condition that picks its action.
                Text(
                    text = viewModel.t(if (viewModel.sessionManager.isLoggedIn()) "profile.signOut" else "profile.signIn"),
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The footer is a fixed literal, not read from the view model. Its own 24.dp bottom
            // padding adds to the scrolling column's 100.dp inset.
            Text(
                text = "44SIM 2.4.1 · build 6210",
                fontSize = 11.sp,
                color = sim.muted,
                fontFamily = appMonoFont,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 24.dp)
            )

            // Default country picker dialog
            if (showCountryPicker) {
                // Fixed pairs of a display name and a two-letter lowercase code, rebuilt whenever
                // the dialog composes. The name is what gets stored as the default; the code is
                // used only to look up and label the flag.
                val countriesList = listOf(
                    "United Kingdom" to "gb",
                    "United States" to "us",
                    "Bangladesh" to "bd",
                    "Philippines" to "ph",
                    "Vietnam" to "vn",
                    "India" to "in",
                    "Brazil" to "br",
                    "Indonesia" to "id",
                    "Canada" to "ca",
                    "Germany" to "de",
                    "France" to "fr",
                    "Netherlands" to "nl",
                    "Turkey" to "tr",
                    "Thailand" to "th",
                    "Egypt" to "eg"
                )
                // Tapping outside, pressing back and the Cancel button (placed in the confirm
                // slot) all close the picker without changing the country. Only tapping a country
                // row stores a new default.
                AlertDialog(
                    onDismissRequest = { showCountryPicker = false },
                    confirmButton = {
                        TextButton(onClick = { showCountryPicker = false }) {
                            // The Cancel label is translated, while the dialog title below is a
                            // literal English string.
                            Text(viewModel.t("common.cancel"), color = sim.muted)
                        }
                    },
                    title = {
                        Text(
                            text = "Select Default Country",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = sim.text
                        )
                    },
                    text = {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 360.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // isSelected compares the stored default with each name while ignoring
                            // case, so a stored "bangladesh" still highlights Bangladesh. A stored
                            // value that matches no name in the list highlights nothing.
                            countriesList.forEach { (cName, cCode) ->
                                val isSelected = viewModel.userDefaultCountry.equals(cName, ignoreCase = true)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(if (isSelected) sim.accentSurface else sim.surface2)
                                        .border(
                                            1.dp,
                                            if (isSelected) sim.accent else sim.border,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .clickable {
                                            // Order of steps: store the choice, close the dialog,
                                            // then show the toast. The toast text uses the list's
                                            // spelling of the name, not whatever form
                                            // setDefaultCountry keeps.
                                            viewModel.setDefaultCountry(cName)
                                            showCountryPicker = false
                                            viewModel.showToast("Default country set to $cName")
                                        }
                                        .padding(vertical = 11.dp, horizontal = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // Flag thumbnail
                                    val resId = IconResolver.getFlagIcon(cCode)
                                    // The flag resource is resolved from the lowercase code, while
                                    // the badge receives the upper-cased code; for example, "gb"
                                    // looks up the icon and "GB" is passed as countryCode.
                                    CountryFlagBadge(
                                        resId = resId,
                                        countryCode = cCode.uppercase(),
                                        width = 28.dp,
                                        height = 20.dp
                                    )

                                    // The selected row is marked three ways at once: accent
                                    // background and border, bold accent text, and the check mark
                                    // below. All three come from the same isSelected value.
                                    Text(
                                        text = cName,
                                        fontSize = 14.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                        color = if (isSelected) sim.accent else sim.text,
                                        modifier = Modifier.weight(1f)
                                    )

                                    // The check mark takes space only on the selected row. Because
                                    // the name text has weight(1f), the mark sits at the right
                                    // edge without shifting the flags.
                                    if (isSelected) {
                                        Text(
                                            text = "✓",
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = sim.accent
                                        )
                                    }
                                }
                            }
                        }
                    },
                    containerColor = sim.surface,
                    shape = RoundedCornerShape(18.dp)
                )
            }
        }
    }
}
