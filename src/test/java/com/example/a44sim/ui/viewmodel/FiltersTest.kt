/*
 * Checks the derived list getters of AppViewModel: search, sort and category filters over the
 * services, countries, statistics rows and eSIM destinations from the test server's catalogue.
 * Every test starts as a guest and waits for both catalogues. It then changes one input property
 * at a time and compares the getter's output order.
 */
package com.example.a44sim.ui.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search, sort and filter getters over the catalogue the stand-in serves. */
class FiltersTest : VmTest() {

    private fun guestVm(): AppViewModel {
        repo.sessionManager.isGuestMode = true
        // Guests need no account, and the waits make sure both the services and the destinations
        // have loaded.
        return newVm().also { vm -> waitUntil { vm.services.isNotEmpty() && vm.esimDestinations.isNotEmpty() } }
    }

    @Test
    fun servicesSearchAndSort() {
        val vm = guestVm()
        assertEquals(listOf("Telegram", "WhatsApp", "Google"), vm.filteredServices.map { it.name }) // most available first
        vm.serviceSortBy = "price"
        // Sorting by price puts the cheapest service first.
        assertEquals(listOf("Google", "Telegram", "WhatsApp"), vm.filteredServices.map { it.name })
        vm.smsSearchQuery = " whats "
        // The query is trimmed and matched without regard to case.
        assertEquals(listOf("WhatsApp"), vm.filteredServices.map { it.name })
    }

    @Test
    fun universalSearchCoversServicesAndDestinations() {
        val vm = guestVm()
        // An empty universal query matches nothing rather than everything.
        assertTrue(vm.universalFilteredServices.isEmpty() && vm.universalFilteredDestinations.isEmpty())
        vm.universalSearchQuery = "GOO"
        // Matching ignores case.
        assertEquals(listOf("Google"), vm.universalFilteredServices.map { it.name })
        vm.universalSearchQuery = "jp"
        // "jp" matches no name, so the destination is found by its code.
        assertEquals(listOf("Japan"), vm.universalFilteredDestinations.map { it.name })
    }

    @Test
    fun countriesSearchAndSort() {
        val vm = guestVm()
        vm.pickSmsService(vm.services.first { it.name == "Telegram" })
        // Telegram is offered in two countries in the catalogue.
        waitUntil { vm.smsCountries.size == 2 }
        assertEquals(listOf("Indonesia", "United Kingdom"), vm.filteredSmsCountries.map { it.name }) // cheapest first
        vm.countrySortBy = "rate"
        // Sorting by rate puts the higher delivery rate first.
        assertEquals(listOf("United Kingdom", "Indonesia"), vm.filteredSmsCountries.map { it.name })
        vm.countrySortBy = "popularity"
        // Popularity is the countries sorted by available stock, highest first.
        assertEquals(vm.smsCountries.sortedByDescending { it.available }, vm.filteredSmsCountries)
        vm.smsCountrySearchQuery = "+44"
        // A dial code finds the country.
        assertEquals(listOf("United Kingdom"), vm.filteredSmsCountries.map { it.name })
    }

    @Test
    fun statsRowsSort() {
        val vm = guestVm()
        vm.openStats(vm.services.first { it.name == "Telegram" })
        // The four rows are every operator across both Telegram countries.
        waitUntil { !vm.isStatsLoading && vm.statsRows.size == 4 }
        // Best rate first (the rates of the day's orders on the shared stand-in, or the catalogue's).
        assertTrue(vm.filteredStatsRows.zipWithNext().all { (a, b) -> a.deliveryRate!! >= b.deliveryRate!! })
        vm.statsSortBy = "qty"
        // Sorting by qty orders the rows by stock, most first.
        assertEquals(listOf("telkomsel", "vodafone", "ee", "xl"), vm.filteredStatsRows.map { it.operator })
        vm.statsSortBy = "price"
        // Sorting by price orders the rows cheapest first.
        assertEquals(listOf("telkomsel", "xl", "ee", "vodafone"), vm.filteredStatsRows.map { it.operator })
    }

    @Test
    fun esimDestinationsByCategorySearchAndSort() {
        val vm = guestVm()
        // This is the default order of the destinations.
        assertEquals(listOf("Japan", "Turkey", "Europe", "Global"), vm.filteredEsimDestinations.map { it.name })
        vm.esimSortBy = "popularity"
        assertEquals(listOf("Europe", "Global", "Turkey", "Japan"), vm.filteredEsimDestinations.map { it.name })
        vm.esimCategory = "Countries"
        // The "Countries" category leaves out the regions, Europe and Global.
        assertEquals(listOf("Turkey", "Japan"), vm.filteredEsimDestinations.map { it.name })
        vm.esimSearchQuery = "euro"
        // The search applies within the chosen category and sort.
        assertEquals(listOf("Europe"), vm.filteredEsimDestinations.map { it.name })
    }
}
