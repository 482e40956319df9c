package com.welvotia.vivo.ui.permission

import android.app.Application
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.permission.base.PermissionsBaseViewModel
import com.welvotia.vivo.ui.permission.base.PermissionsEducation

class MeteringPermissionsViewModel(application: Application) :
    PermissionsBaseViewModel(application) {

    /**
     * Builds the education text and hands it, with the permissions the meter service reports as
     * required, to the base request flow.
     */
    fun requestMeteringPermissions() {
        val title = getString(R.string.msg_metering_permissions_education_title)
        val shortDescription =
            getString(R.string.msg_metering_permissions_education_short_description)
        // The app name is formatted into the description so the same resource works for any app
        // label.
        val description = getString(
            R.string.msg_metering_permissions_education_description,
            getString(R.string.app_name)
        )
        val permissions = meterService.getRequiredMeteringPermissions()
        // Once granted, move on and close this screen
        val onGrant: () -> Unit = {
            goToNextActivity()
            finishActivity?.invoke()
        }
        // onGrant runs only when the request is granted; denial keeps the user on this screen.
        requestPermissions(
            PermissionsEducation(title, shortDescription, description),
            permissions,
            onGrant
        )
    }

    fun getContentTitle(): String {
        return getString(
            R.string.title_metering_permissions,
            getString(R.string.app_name)
        )
    }

    fun getDescription(): String {
        return getString(
            R.string.description_metering_permissions,
            getString(R.string.app_name)
        )
    }

}
