package com.example.a44sim.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

object Formatters {
    const val MASK = '•'

    /** Keeps the first 4 and last 2 characters of a number and masks the rest, unless reveal. */
    fun maskNumber(number: String, reveal: Boolean): String =
        if (reveal || number.length <= 6) number
        else number.take(4) + MASK.toString().repeat(number.length - 6) + number.takeLast(2)

    /** Keeps the first letter of a service name and masks the rest, unless reveal. */
    fun maskService(name: String, reveal: Boolean): String =
        if (reveal || name.length <= 1) name else name.take(1) + MASK.toString().repeat(name.length - 1)

    /** Shows the visible characters bold and the mask characters dimmed. */
    fun getHighlightedMaskedStr(str: String): AnnotatedString = buildAnnotatedString {
        str.forEach { ch ->
            if (ch == MASK) withStyle(SpanStyle(color = Color(0xFF8C8C92), fontWeight = FontWeight.Normal)) { append(ch) }
            else withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(ch) }
        }
    }
}
