/*
 * Draws the operator chip at one list index as a rounded box. Its background, border, text weight
 * and text colour switch to accent styles when the shared selectedOperatorState holds this
 * operator's operator value. Tapping an in-stock chip writes that value into the state, and the
 * chip is restyled when it is drawn again. Chips whose qty is zero or less cannot be tapped. The
 * label joins the operator's label with either a price formatted by the view model or the view
 * model's out-of-stock text.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.data.model.SmsOperator
import com.example.a44sim.ui.theme.SimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

internal class OperatorItemContent(
    private val items: List<SmsOperator>,
    private val colors: SimColors,
    private val selectedOperatorState: MutableState<String?>,
    private val viewModel: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val op = items[index]
    // Selection is matched on the operator value alone, so two items with the same operator value
    // would both show as selected.
    val selected = selectedOperatorState.value == op.operator
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) colors.accentSurface else colors.surface)
                .border(
                    1.dp,
                    if (selected) colors.accent else colors.border,
                    RoundedCornerShape(8.dp),
                )
                .clickable(
                    enabled = op.qty > 0,
                    onClick =
                        remember(selectedOperatorState, op) {
                          { selectedOperatorState.value = op.operator }
                        }
                )
                .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
      // The text is kept to one line and cut with an ellipsis when too wide. For example, an item
      // with qty 0 shows its label, a dot, and the text from t("sms.outOfStock") in place of a
      // price.
      Text(
          "${op.label} · ${if (op.qty > 0) viewModel.formatPrice(op.price) else viewModel.t("sms.outOfStock")}",
          fontSize = 11.5.sp,
          fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
          fontFamily = appMonoFont,
          color = if (selected) colors.accent else colors.muted,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
      )
    }
    }
}
