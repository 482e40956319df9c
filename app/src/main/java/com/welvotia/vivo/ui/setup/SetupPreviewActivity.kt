/*
 * Introduces the permission setup steps, showing HTML title and description text from the view
 * model. The continue button hands control to the view model's proceed, and this activity
 * registers no observers of its own.
 */
package com.welvotia.vivo.ui.setup

import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.MeterServiceActivity

class SetupPreviewActivity : MeterServiceActivity<SetupPreviewViewModel>() {

    override fun title(): String {
        // The title resource is a format string, and the app name fills its placeholder.
        return getString(R.string.title_permissions_setup_view,
                getString(R.string.app_name))
    }

    override fun contentLayout(): Int {
        return R.layout.activity_setup_preview
    }

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(SetupPreviewViewModel::class.java)
    }

    override fun prepareViews() {
        val btn = findViewById<Button>(R.id.continueBtn)
        btn.setOnClickListener { viewModel.proceed() }

        val titleTxtView = findViewById<TextView>(R.id.titleTxtView)
        titleTxtView.text = Html.fromHtml(viewModel.contentTitle)

        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        descriptionTextView.text = Html.fromHtml(viewModel.description)
    }
}
