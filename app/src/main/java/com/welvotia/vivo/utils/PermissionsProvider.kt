/*
 * Checks and requests runtime permissions. requestPermission keeps only the denied entries and
 * requests just those, or runs the callback at once when none are denied. A request's result then
 * arrives through the activity's permission-result callback under the given request code.
 */
package com.welvotia.vivo.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat

object PermissionsProvider {

    fun requestPermission(activity: Activity,
                          permissions: Array<String>,
                          requestCode: Int,
                          onAllPermissionAlreadyGranted: () -> Unit) {


        val notGrantedPermissions = permissions.filter {
            isPermissionDenied(activity, it)
        }

        if (notGrantedPermissions.isEmpty()) {
            onAllPermissionAlreadyGranted()
            return
        }

        ActivityCompat.requestPermissions(activity, notGrantedPermissions.toTypedArray(), requestCode)
    }

    /**
     * This is true whenever the platform would show no rationale, and the platform also reports
     * that before the permission was ever requested.
     */
    fun hasNeverAskAgainBeenChecked(activity: Activity, permission: String): Boolean {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    fun arePermissionsGranted(context: Context, permissions: Array<String>): Boolean {
        // none is true for an empty array, so an empty list counts as all granted.
        return permissions.none {
            isPermissionDenied(context, it)
        }
    }

    fun isPermissionDenied(context: Context, permission: String): Boolean {
        // From API 23 the grant is checked at runtime through ActivityCompat, and below that
        // checkCallingOrSelfPermission checks the install-time grant.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED
        } else {
            context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED
        }
    }
}
