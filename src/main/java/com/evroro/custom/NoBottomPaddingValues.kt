/*
 * Delegates every padding side to the wrapped PaddingValues except the bottom, which is always
 * zero.
 */
package com.evroro.custom

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class NoBottomPaddingValues(
    values: PaddingValues
) : PaddingValues by values {
    override fun calculateBottomPadding(): Dp = 0.dp
}
