/*
 * Picks the next screen from the meter service's state, local permission checks and a stored
 * preference, and remembers the screen it chose. getNextIntent resolves the screen, records it and
 * builds the launch intent. The record matters because the setup preview appears only when leaving
 * the loader, login or main screen, not between setup steps. init resets the record to the loader
 * for a fresh start.
 */
package com.welvotia.vivo.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvotia.vertosdk.android.aidl.IMainService
import com.welvotia.vertosdk.android.shared.AppUsageStatsPermissionUtils
import com.welvotia.vivo.utils.View.*

object ViewNavigator {

    private var currentView: View = CORE_LOADER_VIEW

    fun init() {
        currentView = CORE_LOADER_VIEW
    }

    fun getNextIntent(context: Context, meterService: IMainService, extras: Bundle? = null): Intent {
        currentView = getNextView(context, meterService)

        return Intent(context, currentView.clazz).apply {
            extras?.let { putExtras(it) }
            // Assigning flags replaces any flags the intent already had.
            currentView.intentFlags?.let { flags = it }
        }
    }

    private fun getNextView(context: Context, meterService: IMainService): View {
        // Checks run from top to bottom and the first true one wins. For example, a logged-in user
        // with only the VPN permission pending gets SETUP_PREVIEW_VIEW when currentView is
        // LOGIN_VIEW. The same user gets SETUP_VPN_PERMISSIONS_VIEW when currentView is
        // SETUP_USAGE_ACCESS_PERMISSIONS_VIEW.
        return when {
            isLoginDone(meterService).not() -> LOGIN_VIEW
            shouldShowSetupPreviewView(context, meterService) -> SETUP_PREVIEW_VIEW
            shouldGoToPermissionsSetupActivity(context, meterService) -> SETUP_METERING_PERMISSIONS_VIEW
            shouldGoToUsageAccessPermissionsSetupActivity(context) -> SETUP_USAGE_ACCESS_PERMISSIONS_VIEW
            meterService.shouldAskForVpnPermission() -> SETUP_VPN_PERMISSIONS_VIEW
            wasSetupDoneViewShownBefore(context).not() -> SETUP_DONE_VIEW
            else -> MAIN_VIEW
        }
    }

    private fun shouldShowSetupPreviewView(context: Context, meterService: IMainService): Boolean {
        val isOutsideSetupStateMachine = currentView == CORE_LOADER_VIEW
                || currentView == LOGIN_VIEW
                || currentView == MAIN_VIEW

        val hasPermissionsToBeGranted = shouldGoToPermissionsSetupActivity(context, meterService)
                || shouldGoToUsageAccessPermissionsSetupActivity(context)
                || meterService.shouldAskForVpnPermission()

        return isOutsideSetupStateMachine && hasPermissionsToBeGranted
    }

    private fun shouldGoToPermissionsSetupActivity(context: Context, meterService: IMainService): Boolean {
        return meterService.requiredMeteringPermissions.let {
            !PermissionsProvider.arePermissionsGranted(context, it)
        }
    }

    private fun shouldGoToUsageAccessPermissionsSetupActivity(context: Context): Boolean {
        return AppUsageStatsPermissionUtils.hasUsageStatsApi(context) &&
                !AppUsageStatsPermissionUtils.hasUsageStatsPermission(context)
    }

    private fun wasSetupDoneViewShownBefore(context: Context): Boolean {
        return SharedPreferencesUtils.wasInstallationDoneViewShownBefore(context)
    }

    // A cid of -1 means no login is recorded.
    private fun isLoginDone(meterService: IMainService) = meterService.cid != -1L
}
