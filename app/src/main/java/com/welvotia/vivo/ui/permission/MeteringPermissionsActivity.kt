package com.welvotia.vivo.ui.permission

import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.permission.base.PermissionsBaseActivity
import com.welvotia.vivo.view.custom.PermissionsEducationDialog

/**
 * Screen that asks for the metering permissions, showing an education dialog before the system
 * prompt.
 */
class MeteringPermissionsActivity : PermissionsBaseActivity<MeteringPermissionsViewModel>() {

    override fun title(): String {
        return getString(R.string.title_metering_permissions_view)
    }

    override fun getPermissionsEducationDialog() =
        findViewById<PermissionsEducationDialog>(R.id.permissionsEducationDialog)!!

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this)[MeteringPermissionsViewModel::class.java]
    }

    override fun prepareViews() {
        super.prepareViews()
        // Tapping continue starts education and then the permission request; completion moves on
        // through the view model.
        findViewById<Button>(R.id.continueBtn).setOnClickListener {
            viewModel.requestMeteringPermissions()
        }

        findViewById<TextView>(R.id.titleTxtView).also {
            // Title and description strings are HTML, so they are parsed rather than set as plain
            // text.
            it.text = Html.fromHtml(viewModel.getContentTitle())
        }

        findViewById<TextView>(R.id.descriptionTxtView).also {
            it.text = Html.fromHtml(viewModel.getDescription())
        }
    }

    override fun bindToViewModelObservables() {
        super.bindToViewModelObservables()
        // Both observers drive the same button, so whichever of education or permission request
        // changed last decides its state; a null value leaves the button as it is.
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

    override fun contentLayout(): Int {
        return R.layout.activity_metering_permissions
    }
}
