package com.welvotia.vivo.ui.permission

import android.content.Intent
import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.permission.base.PermissionsBaseActivity
import com.welvotia.vivo.view.custom.PermissionsEducationDialog

/**
 * Screen that sends the user to system settings to grant usage access, since that access cannot be
 * asked for with a runtime prompt.
 */
class UsageAccessPermissionActivity : PermissionsBaseActivity<UsageAccessPermissionViewModel>() {

    // Reached again through the view model once usage access has been granted
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only an intent carrying the granted flag advances; any other new intent leaves the
        // screen as it is.
        if (intent?.getBooleanExtra(
                UsageAccessPermissionViewModel.EXTRA_USAGE_ACCESS_PERMISSION_GRANTED,
                false
            ) == true
        ) {
            viewModel.goToNextActivity()
            // Finishing here stops the user from returning to this screen with back after it has
            // been passed.
            finish()
        }
    }

    override fun title(): String {
        return getString(R.string.title_usage_access_permission_view)
    }

    override fun getPermissionsEducationDialog() =
        findViewById<PermissionsEducationDialog>(R.id.permissionsEducationDialog)!!

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this)[UsageAccessPermissionViewModel::class.java]
    }

    override fun bindToViewModelObservables() {
        super.bindToViewModelObservables()

        // The settings launcher is wired here because the view model holds no activity to start it
        // from; it is reassigned each time observables are bound.
        viewModel.goToUsageAccessSettings = { intent: Intent ->
            startActivity(intent)
        }

        viewModel.educationInProgress.observe(this, Observer {
            it?.let {
                findViewById<Button>(R.id.continueBtn).isEnabled = !it
            }
        })

        viewModel.permissionsRequestInProgress.observe(this, Observer {
            it?.let {
                findViewById<Button>(R.id.continueBtn).isEnabled = !it
            }
        })
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<Button>(R.id.continueBtn).setOnClickListener {
            viewModel.requestUsageAccessPermission()
        }

        findViewById<TextView>(R.id.titleTxtView).also {
            it.text = Html.fromHtml(viewModel.getContentTitle())
        }

        findViewById<TextView>(R.id.descriptionTxtView).also {
            it.text = Html.fromHtml(viewModel.getDescription())
        }
    }

    override fun contentLayout(): Int {
        return R.layout.activity_usage_access_permission
    }
}
