package com.example.a44sim.data.model

/** One row of the profile's settings list: a name and its current value. */
data class SettingRow(val name: String, val value: String)
