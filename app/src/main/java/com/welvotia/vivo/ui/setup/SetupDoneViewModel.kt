package com.welvotia.vivo.ui.setup

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.MeterServiceViewModel
import com.welvotia.vivo.utils.SharedPreferencesUtils

class SetupDoneViewModel(application: Application) : MeterServiceViewModel(application) {

    private var openBrowser: ((Intent) -> Unit)? = null

    val contentTitle: String
        get() = getString(R.string.setup_done_title, getString(R.string.app_name))

    val description: String
        get() = getString(R.string.setup_done_description)

    fun setOpenBrowser(openBrowser: (Intent) -> Unit) {
        this.openBrowser = openBrowser
    }

    /**
     * Setup is complete once the service is bound: the meters start and this screen is not
     * shown again.
     */
    fun proceed() {
        SharedPreferencesUtils.setupDoneViewShown(vertoMeterApp)
        meterService.startMeters()
    }

    /**
     * The panel website lists the panelist's devices and their status.
     */
    fun showPanelistDevicesStatus() {
        val panelUrl = meterService.panelUrl
        if (panelUrl.isNotEmpty()) {
            openBrowser?.invoke(Intent(Intent.ACTION_VIEW, Uri.parse(panelUrl)))
        }
    }
}
