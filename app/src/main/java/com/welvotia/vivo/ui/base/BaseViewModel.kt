/*
 * Base view model scoped to the application that resolves strings and colors from it. It reports
 * to its activity only through nullable callback fields. The activity fills startIntent,
 * finishActivity and showError, and until it does, calls through these fields are skipped.
 */
package com.welvotia.vivo.ui.base

import android.app.Application
import android.content.Intent

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel

import com.welvotia.vivo.ui.alert.ErrorAlert

abstract class BaseViewModel(vertoMeterApp: Application) : AndroidViewModel(vertoMeterApp) {

    protected val vertoMeterApp: Application
        get() = getApplication()

    protected fun getString(@StringRes stringResId: Int, formatArg: String? = null): String {
        return if (formatArg != null) vertoMeterApp.getString(stringResId, formatArg) else vertoMeterApp.getString(stringResId)
    }

    @ColorInt
    protected fun getColor(@ColorRes colorResId: Int): Int {
        return vertoMeterApp.resources.getColor(colorResId)
    }

    var startIntent: ((Intent) -> Unit)? = null
    var finishActivity: (() -> Unit)? = null
    var showError: ((ErrorAlert) -> Unit)? = null

    /**
     * When showError is null, the safe call skips evaluating its argument, so no ErrorAlert is
     * built or shown.
     */
    protected fun error( errorCode: Int, panelName: String = "") {
        showError?.invoke(ErrorAlert(vertoMeterApp.resources, errorCode, panelName))
    }

}
