/*
 * Describes one payment input; only key and label lack defaults, so it is otherwise a required
 * text field.
 */
package com.example.a44sim.data.model

data class AppPaymentField(
    val key: String,
    val label: String,
    val type: String = "text",
    val placeholder: String = "",
    val help: String = "",
    val required: Boolean = true,
    val reference: Boolean = false,
)
