package com.welvotia.vivo.ui.permission.base

import android.app.Application
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import com.welvotia.vivo.ui.base.MeterServiceViewModel
import com.welvotia.vivo.utils.PermissionsProvider

/**
 * Provides a very abstracted version of handling education and asking user to grant permissions.
 * In case it is needed, you should extend this one.
 *
 * [educate] Using that method, you can show permission education dialog to user and action will be run when user allows.
 * [requestPermissions] Used to ask for permission after user has accepted the permission education.
 * [onEducationAccepted] Action run when the user accepts the education.
 */
abstract class PermissionsBaseViewModel(vertoMeterApp: Application): MeterServiceViewModel(vertoMeterApp) {

    @VisibleForTesting
    lateinit var onEducationAccepted: () -> Unit

    private lateinit var permissionsEducation: PermissionsEducation
    private lateinit var onPermissionsGranted: () -> Unit
    private lateinit var permissions: Array<String>

    var showEducationDialog: ((String) -> Unit)? = null
    var showDetailedEducationFragment: ((PermissionsEducation) -> Unit)? = null
    var askForPermissions: ((Array<String>) -> Unit)? = null
    var goToSettings: (() -> Unit)? = null

    var educationInProgress = MutableLiveData<Boolean>()
    var permissionsRequestInProgress = MutableLiveData<Boolean>()

    fun educationAccepted() {
        educationInProgress.value = false
        onEducationAccepted()
    }

    fun tellMeMoreRequested() {
        showDetailedEducationFragment?.invoke(permissionsEducation)
    }

    /**
     * Callback that is called after permissions request has been answered.
     */
    fun handlePermissionsRequestResult(permissions: Array<String>, grantResults: IntArray, hasPermissionThatMustBeAcquiredFromSettings: Boolean) {
        // An empty grantResults counts as all granted, since all() is true on an empty array.
        val allPermissionsGranted = grantResults.all { permissionResult ->  permissionResult == PERMISSION_GRANTED }

        if (allPermissionsGranted) {
            // Cleared before the callback so a later onStart does not request or grant again.
            permissionsRequestInProgress.value = false
            onPermissionsGranted()
            return
        }

        // Otherwise permissions are requested again, which repeats the system dialog until granted
        // or blocked with "never ask again".
        if (hasPermissionThatMustBeAcquiredFromSettings) goToSettings?.invoke() else askForPermissions?.invoke(permissions)
    }

    fun askForPermissionIfNeeded() {
        // Only acts once the user has accepted education; otherwise permissions and
        // onPermissionsGranted may still be uninitialized.
        if (permissionsRequestInProgress.value == true) {
            if (PermissionsProvider.arePermissionsGranted(vertoMeterApp, permissions)) {
                // Cleared as after a granted request, so a later onStart does not grant again.
                permissionsRequestInProgress.value = false
                onPermissionsGranted()
            } else {
                askForPermissions?.invoke(permissions)
            }
        }
    }

    /**
     * Used for permission education, if there is an extended need to inform user about permission needed.
     *
     * @param permissionsEducation - Object that contains information message that is going to be displayed on a permission education dialog.
     * @param onEducationAccepted - Callback when user allows permission via the education dialog.
     */
    protected fun educate(permissionsEducation: PermissionsEducation, onEducationAccepted: () -> Unit) {
        educationInProgress.value = true
        this.permissionsEducation = permissionsEducation
        this.onEducationAccepted = onEducationAccepted

        showEducationDialog?.invoke(permissionsEducation.shortDescription)
    }

    /**
     * Stores the permissions and callback first, since the education acceptance and later result
     * handling both read them.
     */
    protected fun requestPermissions(permissionsEducation: PermissionsEducation, permissions: Array<String>, onPermissionsGranted: () -> Unit) {
        this.permissions = permissions
        this.onPermissionsGranted = onPermissionsGranted

        educate(permissionsEducation) {
            // Marked in progress only after the user accepts, so onStart does not request
            // permissions while the dialog is still showing.
            permissionsRequestInProgress.value = true

            askForPermissions?.invoke(this.permissions)
        }
    }
}
