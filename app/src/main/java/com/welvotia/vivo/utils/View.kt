/*
 * Maps each app screen to the activity class that shows it and to optional launch flags, which
 * ViewNavigator copies onto the intent it builds.
 */
package com.welvotia.vivo.utils

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import com.welvotia.vivo.ui.core.CoreLoaderActivity
import com.welvotia.vivo.ui.login.LoginActivity
import com.welvotia.vivo.ui.main.MainActivity
import com.welvotia.vivo.ui.permission.MeteringPermissionsActivity
import com.welvotia.vivo.ui.permission.UsageAccessPermissionActivity
import com.welvotia.vivo.ui.setup.SetupDoneActivity
import com.welvotia.vivo.ui.setup.SetupPreviewActivity
import com.welvotia.vivo.ui.vpn.VpnSetupActivity

/**
 * A null intentFlags leaves the intent's default flags unchanged.
 */
enum class View(val clazz: Class<*>, val intentFlags: Int? = null) {

    CORE_LOADER_VIEW(CoreLoaderActivity::class.java),
    LOGIN_VIEW(LoginActivity::class.java),
    SETUP_PREVIEW_VIEW(SetupPreviewActivity::class.java),
    SETUP_METERING_PERMISSIONS_VIEW(MeteringPermissionsActivity::class.java),
    SETUP_USAGE_ACCESS_PERMISSIONS_VIEW(UsageAccessPermissionActivity::class.java),
    SETUP_VPN_PERMISSIONS_VIEW(VpnSetupActivity::class.java),
    /**
     * NEW_TASK with CLEAR_TASK empties the current task first, so Back cannot return to the
     * earlier login or setup screens.
     */
    SETUP_DONE_VIEW(SetupDoneActivity::class.java, FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK),
    MAIN_VIEW(MainActivity::class.java, FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK)
}
