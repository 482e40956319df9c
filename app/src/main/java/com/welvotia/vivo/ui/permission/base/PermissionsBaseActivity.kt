package com.welvotia.vivo.ui.permission.base

import android.content.pm.PackageManager
import androidx.annotation.CallSuper
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.MeterServiceActivity
import com.welvotia.vivo.ui.permission.PermissionEducationFragment
import com.welvotia.vivo.ui.permission.SettingsEducationFragment
import com.welvotia.vivo.utils.Logger
import com.welvotia.vivo.utils.PermissionsProvider
import com.welvotia.vivo.view.custom.PermissionsEducationDialog

/**
 * A base activity for the permission education building logic.
 */
abstract class PermissionsBaseActivity<VM: PermissionsBaseViewModel>: MeterServiceActivity<VM>() {
    private val codePermissionRequest = 1

    private lateinit var permissionsEducator: PermissionsEducationDialog

    /**
     * Connect this activity to viewModel observables.
     */
    override fun bindToViewModelObservables() {
        super.bindToViewModelObservables()

        // Callbacks are plain references assigned here; the view model calls them with a null-safe
        // invoke, so calls made before binding are dropped.
        viewModel.showEducationDialog = { educationMessage ->
            showEducationDialog(educationMessage)
        }

        viewModel.askForPermissions = { permissions ->
            requestPermissions(permissions)
        }

        viewModel.goToSettings = {
            openSettings()
        }

        viewModel.showDetailedEducationFragment = { permissionEducation ->
            openPermissionsEducationFragment(permissionEducation.title, permissionEducation.description)
        }
    }

    /**
     * Returns the dialog used to educate user about a certain permission.
     */
    abstract fun getPermissionsEducationDialog(): PermissionsEducationDialog

    /**
     * Prepares views and adds appropriate listeners if necessary.
     */
    @CallSuper
    override fun prepareViews() {
        preparePermissionsEducationDialog()
    }

    override fun onStart() {
        super.onStart()

        // Rechecks on every start, covering a return from the system settings screen while a
        // request was pending.
        viewModel.askForPermissionIfNeeded()
    }

    /**
     * When leaving the settings education fragment, permissions are checked again.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)

        // Returning from settings is the only way the user could have changed a "never ask again"
        // permission, so it is rechecked before the fragment is popped.
        if (null != fragment && fragment is SettingsEducationFragment)
            viewModel.askForPermissionIfNeeded()

        super.onBackPressed()
    }

    /**
     * Called when permissions request has been answered.
     *
     * Checks whether any denied permission has "never ask again" checked, so that it can only be
     * granted from settings, and passes the results on to the viewModel.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result means the request was interrupted, so nothing is passed on and the view
        // model keeps its in-progress state.
        if(permissions.isEmpty()) return

        if (requestCode == codePermissionRequest) {
            // Checked per permission after the answer, since a denied permission that can no
            // longer be asked for must be granted from settings instead of re-requested.
            val hasPermissionThatMustBeAcquiredFromSettings = permissions.any {
                PermissionsProvider.isPermissionDenied(this, it) && PermissionsProvider.hasNeverAskAgainBeenChecked(this, it)
            }

            viewModel.handlePermissionsRequestResult(permissions, grantResults, hasPermissionThatMustBeAcquiredFromSettings)
        }
    }

    private fun preparePermissionsEducationDialog() {
        permissionsEducator = getPermissionsEducationDialog()
        // Hidden until the view model asks to show it through showEducationDialog.
        permissionsEducator.gone()

        permissionsEducator.allow = {
            // The dialog is hidden before the callback so a following permission request is not
            // shown over it.
            permissionsEducator.hideWithAnimation()
            viewModel.educationAccepted()
        }

        permissionsEducator.tellMeMore = {
            viewModel.tellMeMoreRequested()
        }
    }

    private fun requestPermissions(permissions: Array<String>) {
        // The trailing lambda runs when every permission is already granted, so no system dialog
        // appears and no result callback arrives.
        PermissionsProvider.requestPermission(this, permissions, codePermissionRequest) {
            Logger.d("all permissions already granted")

            handlePermissionsAlreadyGranted(permissions)
        }
    }

    private fun handlePermissionsAlreadyGranted(permissions: Array<String>) {
        // One PERMISSION_GRANTED entry per permission, e.g. two permissions give [GRANTED,
        // GRANTED], so the view model takes the same all-granted path as a real answer.
        val grantResultsAllEqualToPermissionGranted = IntArray(permissions.size)
        grantResultsAllEqualToPermissionGranted.fill(PackageManager.PERMISSION_GRANTED)

        viewModel.handlePermissionsRequestResult(permissions, grantResultsAllEqualToPermissionGranted, false)
    }

    private fun openSettings() {
        supportFragmentManager.beginTransaction().let {
            val fragment = SettingsEducationFragment.newInstance()
            // Added to the back stack so that back pressing removes the fragment, which
            // onBackPressed relies on to recheck permissions.
            it.addToBackStack(fragment.TAG)
            it.add(R.id.content, fragment, fragment.TAG)
            it.commit()
        }
    }

    private fun showEducationDialog(educationMessage: String) {
        permissionsEducator.setMessage(educationMessage)
        permissionsEducator.showWithAnimation()
    }

    private fun openPermissionsEducationFragment(title: String, description: String) {
        supportFragmentManager.beginTransaction().let {
            val fragment = PermissionEducationFragment.newInstance(title, description)
            it.addToBackStack(fragment.TAG)
            it.add(R.id.content, fragment, fragment.TAG)
            it.commit()
        }
    }
}
