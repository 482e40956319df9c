package com.welvotia.vivo.ui.setup

import android.app.Application
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.MeterServiceViewModel

class SetupPreviewViewModel(application: Application) : MeterServiceViewModel(application) {

    val contentTitle: String
        get() = getString(R.string.setup_preview_title)

    val description: String
        get() = getString(R.string.setup_preview_description, getString(R.string.app_name))

    /**
     * Moves on to the first permission screen and leaves the preview.
     */
    fun proceed() {
        goToNextActivity()
        finishActivity?.invoke()
    }
}
