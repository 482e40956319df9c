/*
 * Pairs display text with a color integer, defaulting to empty text in black.
 */
package com.welvotia.vivo.ui.main

import android.graphics.Color
import androidx.annotation.ColorInt

data class TextableUIElement(
    val text: String = "",
    @ColorInt val color: Int = Color.BLACK
)
