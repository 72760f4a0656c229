/*
 * Maps a list index to a content type by applying contentType to the operator at items[index].
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsOperator

internal class OperatorItemContentTypeAt(
      private val contentType: (Any) -> Any?,
      private val items: List<SmsOperator>,
    ) : (Int) -> Any? {
      override fun invoke(index: Int): Any? = contentType(items[index])
    }
