/*
 * Shows the final setup screen, with HTML title and description text taken from the view model and
 * a button that asks the view model to show device status. Once the meter-service binding reported
 * by the view model turns true, the activity calls proceed. Browser intents produced by the view
 * model are launched from here through a callback.
 */
package com.welvotia.vivo.ui.setup

import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.MeterServiceActivity

class SetupDoneActivity : MeterServiceActivity<SetupDoneViewModel>() {

    override fun title(): String {
        return getString(R.string.title_setup_done_view)
    }

    override fun contentLayout() = R.layout.activity_setup_done

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(SetupDoneViewModel::class.java)
    }

    override fun bindToViewModelObservables() {
        super.bindToViewModelObservables()

        // The observer runs on every emitted value, and only true triggers proceed, so a false or
        // null binding state leaves the screen open.
        viewModel.isMeterServiceBound().observe(this, Observer {
            if (it == true) viewModel.proceed()
        })

        // The view model only builds the intent, and this activity calls startActivity on it.
        viewModel.setOpenBrowser { intent ->
            startActivity(intent)
        }
    }

    override fun prepareViews() {
        prepareSeeMyDevicesBtn()

        val titleTxtView = findViewById<TextView>(R.id.titleTxtView)
        titleTxtView.text = Html.fromHtml(viewModel.contentTitle)

        val descriptionTxtView = findViewById<TextView>(R.id.descriptionTxtView)
        descriptionTxtView.text = Html.fromHtml(viewModel.description)
    }

    private fun prepareSeeMyDevicesBtn() {
        val btn = findViewById<Button>(R.id.seeMyDevicesBtn)
        btn.setOnClickListener { viewModel.showPanelistDevicesStatus() }
    }
}
