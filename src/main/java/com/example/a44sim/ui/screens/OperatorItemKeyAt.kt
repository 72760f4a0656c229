/*
 * Maps a list index to a key by applying key to the operator at items[index].
 */
package com.example.a44sim.ui.screens

import com.example.a44sim.data.model.SmsOperator

internal class OperatorItemKeyAt(
      private val key: (Any) -> Any,
      private val items: List<SmsOperator>,
    ) : (Int) -> Any {
      override fun invoke(index: Int): Any = key(items[index])
    }
