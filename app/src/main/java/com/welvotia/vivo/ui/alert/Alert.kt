/*
 * Serializable alert data for dialogs; a title selects the titled dialog style, and no title
 * selects the untitled one.
 */
package com.welvotia.vivo.ui.alert

import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import com.welvotia.vivo.R
import java.io.Serializable

open class Alert(
        val title: String? = null,
        val message: String,
        @DrawableRes val iconResId: Int? = null
): Serializable {
    @StyleRes
    fun getAlertStyle() = if (title != null) R.style.titledDialog else R.style.nonTitledDialog
}
