package com.welvotia.vivo.ui.main

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Represents an element in the dashboard that handles showing / hiding a loading indication
 * icon.
 *
 * @property isLoading whether a loading indication icon should be shown
 * @property color the color of loading indication icon
 */
data class LoadingIndicationElement(
    val isLoading: Boolean,
    @ColorInt val color: Int = Color.RED)
