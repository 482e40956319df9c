package com.welvotia.vivo.ui.permission

import android.annotation.TargetApi
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.welvotia.vertosdk.android.shared.AppUsageStatsPermissionUtils
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.permission.base.PermissionsBaseViewModel
import com.welvotia.vivo.ui.permission.base.PermissionsEducation
import com.welvotia.vivo.utils.Logger

/**
 * Usage access settings and the app-ops listener it relies on need API level 21 or higher.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class UsageAccessPermissionViewModel(application: Application) :
    PermissionsBaseViewModel(application) {

    /**
     * Guards against handling the grant more than once, as the op-change callback can fire
     * repeatedly.
     */
    var hasReceivedAppUsageStatsNotification = false

    companion object {
        const val EXTRA_USAGE_ACCESS_PERMISSION_GRANTED =
            "com.welvotia.extra.usage_access_permission_granted"
    }

    var goToUsageAccessSettings: ((Intent) -> Unit)? = null

    /** The app-ops listener of the last request, until it is stopped. */
    private var usageAccessListener: AppOpsManager.OnOpChangedListener? = null

    /**
     * Education comes first; only after it completes is settings opened and the grant watched.
     */
    fun requestUsageAccessPermission() {
        val title = getString(R.string.msg_usage_access_permission_education_title)
        val shortDescription =
            getString(R.string.msg_usage_access_permission_education_short_description)
        val description = getEducationDescription()
        educate(
            PermissionsEducation(title, shortDescription, description),
            onEducationAccepted = {
                goToUsageAccessSettings?.invoke(getUsageAccessSettingIntent())
                listenToUsagePermissionStatusChange()
            })
    }

    fun getContentTitle(): String {
        return getString(R.string.title_usage_access_permission)
    }

    fun getDescription(): String {
        return getString(
            R.string.description_usage_access_permission,
            getString(R.string.app_name)
        )
    }

    private fun getUsageAccessSettingIntent(): Intent {
        return Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }

    private fun getEducationDescription(): String {
        return getString(
            R.string.msg_usage_access_permission_education_description,
            getString(R.string.app_name)
        )
    }

    // Brings the permission screen back to the front once usage access is granted
    private fun listenToUsagePermissionStatusChange() {
        val listener = object : AppOpsManager.OnOpChangedListener {
            override fun onOpChanged(op: String, packageName: String) {
                if (hasReceivedAppUsageStatsNotification) {
                    return
                }
                // Any op change triggers the callback, so the permission is checked directly
                // rather than trusting which op changed.
                if (AppUsageStatsPermissionUtils.hasUsageStatsPermission(vertoMeterApp)) {
                    Logger.d("verto meter app has usage states permission")
                    // Stops listening as soon as access is seen, so later op changes do nothing.
                    AppUsageStatsPermissionUtils.stopListeningPermissionChange(
                        vertoMeterApp,
                        this
                    )
                    hasReceivedAppUsageStatsNotification = true
                    val intent =
                        Intent(vertoMeterApp, UsageAccessPermissionActivity::class.java).also {
                            it.putExtra(
                                EXTRA_USAGE_ACCESS_PERMISSION_GRANTED,
                                true
                            )
                            // CLEAR_TOP with SINGLE_TOP brings the existing screen forward and
                            // delivers this intent to onNewIntent, instead of creating a second
                            // copy.
                            it.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                    // Nothing is started if no starter is attached at this point.
                    startIntent?.invoke(intent)
                }
            }
        }
        // A repeated request replaces the earlier listener instead of adding to it.
        usageAccessListener?.let { AppUsageStatsPermissionUtils.stopListeningPermissionChange(vertoMeterApp, it) }
        usageAccessListener = listener
        AppUsageStatsPermissionUtils.startListeningPermissionChange(
            vertoMeterApp, listener
        )
    }

    override fun onCleared() {
        super.onCleared()
        usageAccessListener?.let { AppUsageStatsPermissionUtils.stopListeningPermissionChange(vertoMeterApp, it) }
    }
}
