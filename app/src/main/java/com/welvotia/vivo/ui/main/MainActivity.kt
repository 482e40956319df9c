/*
 * Runs the main status screen. The screen waits until the view model reports that the meter
 * service is bound, then handles the launch intent's notification alert and incoming URL before
 * calling `proceed` on the view model. Each piece of the view model's LiveData (syncing state,
 * start-up spinner, panelist info, status text, description and image) drives one handler that
 * updates views. The settings menu item's enabled state comes from the view model, and it is
 * re-read whenever the syncing or start-up state changes. Content is refreshed on every resume.
 */
package com.welvotia.vivo.ui.main

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.about.AboutActivity
import com.welvotia.vivo.ui.alert.AlertFragment
import com.welvotia.vivo.ui.base.MeterServiceActivity
import com.welvotia.vivo.utils.extension.getIncomingUrlIntentIfAvailable
import com.welvotia.vivo.utils.extension.getNotificationActionIntent
import com.welvotia.vivo.utils.extension.getNotificationAlert
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : MeterServiceActivity<MainViewViewModel>() {

    companion object {
        const val EXTRA_BROWSER_URL = "browser_url"
    }

    override fun title() = getString(R.string.app_name)
    override fun contentLayout() = R.layout.activity_main

    // The panel website text and the status description both open the same panel URL, so both are
    // enabled and disabled together in enableUserInteraction.
    override fun prepareViews() {
        panelWebsiteTxtView.setOnClickListener {
            goToPanelWebsite()
        }

        syncDataBtn.setOnClickListener { syncData() }

        statusDescriptionTxtView.setOnClickListener {
            goToPanelWebsite()
        }

        setFonts()
    }

    private fun setFonts() {
        // The light face is shared by the panel name, website and panelist number, while the
        // oblique face is used only for the sync status line.
        var typeface = Typeface.createFromAsset(assets, "HelveticaLT45Light.ttf")
        panelNameTxtView.typeface = typeface
        panelWebsiteTxtView.typeface = typeface
        panelistNumberTxtView.typeface = typeface

        typeface = Typeface.createFromAsset(assets, "Helvetica LT Light Oblique.ttf")
        syncStatusTxtView.typeface = typeface
    }

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(MainViewViewModel::class.java)
    }

    override fun bindToViewModelObservables() {
        // The base class binds its own observers first, and this method then adds the
        // screen-specific ones.
        super.bindToViewModelObservables()

        // Start content population routine
        viewModel.isMeterServiceBound().observe(this, Observer { isBound ->
            if (isBound == true) {
                // LiveData replays its current value to a new observer, so a recreated activity
                // sees true again and re-handles the same launch intent before proceeding once
                // more.
                onReadyToProceed()
            }
        })

        viewModel.isSyncingData.observe(this, Observer {
            // Null emissions are ignored, so views keep their last state until a real value
            // arrives.
            it?.let {
                handleSyncingDataChange(it)
            }
        })

        viewModel.startingUpIndicator.observe(this, Observer {
            it?.let {
                handleStartingUpChange(it)
            }
        })

        viewModel.panelistInfo.observe(this, Observer {
            it?.let {
                handlePanelistInfoChange(it)
            }
        })

        viewModel.statusMessage.observe(this, Observer {
            it?.let {
                setStatusMessage(it)
            }
        })

        viewModel.statusDescription.observe(this, Observer {
            it?.let {
                setDescriptionMessage(it)
            }
        })

        viewModel.statusImage.observe(this, Observer {
            it?.let {
                setStatusImage(it)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first start after onCreate.
        viewModel.refreshMainViewContent()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The settings action is taken to be the first item of R.menu.main. If the menu is null,
        // nothing is changed.
        menu?.getItem(0)?.isEnabled = viewModel.isSettingsMenuItemEnabled()
        return  true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                // The settings action opens AboutActivity, and any other item falls through to the
                // default handling.
                startActivity(Intent(this, AboutActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onReadyToProceed() {
        // Order matters: the alert is shown and the incoming URL is opened before the view model
        // is told to continue.
        handleNotificationIntent(intent)
        openIncomingUrlIfAvailable(intent)
        viewModel.proceed()
    }

    private fun handleNotificationIntent(intent: Intent) {
        // If the launch intent has no extras, there is no alert or action to read and nothing
        // happens.
        if (intent.extras != null) {
            val alert = intent.extras.getNotificationAlert()
            val actionIntent = intent.extras.getNotificationActionIntent()

            alert?.let {
                val alertFragment = AlertFragment.newInstance(it)
                // The action intent is started only from the callback given to show. If there is
                // no alert, any action intent is never launched.
                alertFragment.show(supportFragmentManager) {
                    // If there is an action intent waiting, launch it
                    actionIntent?.let {
                        startActivity(actionIntent)
                    }
                }
            }
        }
    }

    private fun openIncomingUrlIfAvailable(intent: Intent) {
        if (intent.extras != null) {
            val intentUrl = intent.extras.getIncomingUrlIntentIfAvailable()

            // resolveActivity returns null when no installed app can handle the URL. In that case
            // a toast is shown instead of starting an activity. If there is no URL at all, neither
            // happens.
            if (intentUrl?.resolveActivity(packageManager) != null) {
                startActivity(intentUrl)
            } else if (intentUrl != null) {
                // Display a message indicating that we couldn't open the website
                Toast.makeText(this, viewModel.getWebPageErrorMessage(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleSyncingDataChange(isSyncingData: Boolean) {
        if (isSyncingData) {
            // Hide main view
            mainView.visibility = View.GONE

            // Show status messaging
            syncingDataIndicator.visibility = View.VISIBLE
        } else {
            // Show main view
            mainView.visibility = View.VISIBLE

            // Hide status messaging
            syncingDataIndicator.visibility = View.GONE
        }
        // Forces onPrepareOptionsMenu to run again so the settings item reflects the new state.
        invalidateOptionsMenu()
    }

    private fun handleStartingUpChange(startingUpIndicator: LoadingIndicationElement) {
        // While loading, the sync button and both link-like texts are disabled, and they are
        // enabled again once loading ends.
        enableUserInteraction(!startingUpIndicator.isLoading)
        if (startingUpIndicator.isLoading) {
            this.startingUpIndicator.visibility = View.VISIBLE
            this.startingUpIndicator.setIndicatorColor(startingUpIndicator.color)
            // INVISIBLE keeps the image's layout space, so the spinner can occupy it without the
            // layout shifting.
            statusImgView.visibility = View.INVISIBLE
        } else {
            this.startingUpIndicator.visibility = View.GONE
            statusImgView.visibility = View.VISIBLE
        }
        invalidateOptionsMenu()
    }

    private fun handlePanelistInfoChange(panelistInfo: PanelistInfo) {
        panelistNumberTxtView.text = panelistInfo.panelistNumber
        panelNameTxtView.text = panelistInfo.panelName
        // The message text is built by PanelistInfo from the app resources rather than stored as a
        // plain string.
        syncStatusTxtView.text = panelistInfo.getSyncStatusMessage(resources)
    }

    private fun setStatusMessage(statusMessage: TextableUIElement) {
        statusTxtView.text = statusMessage.text
        statusTxtView.setTextColor(statusMessage.color)
    }

    private fun setDescriptionMessage(statusDescription: TextableUIElement) {
        statusDescriptionTxtView.text = statusDescription.text
        statusDescriptionTxtView.setTextColor(statusDescription.color)
    }

    private fun setStatusImage(@DrawableRes statusImageDrawableRes: Int) {
        statusImgView.setImageResource(statusImageDrawableRes)
    }

    private fun goToPanelWebsite() {
        val panelURL = viewModel.getPanelURL()

        // An empty URL does nothing, so a tap before the panel URL is known is ignored.
        if (panelURL.isNotEmpty()) {
            val urlIntent = Intent(Intent.ACTION_VIEW)
            urlIntent.data = Uri.parse(panelURL)
            startActivity(urlIntent)
        }
    }

    private fun enableUserInteraction(isEnabled: Boolean) {
        syncDataBtn.isEnabled = isEnabled
        panelWebsiteTxtView.isEnabled = isEnabled
        statusDescriptionTxtView.isEnabled = isEnabled
    }

    private fun syncData() {
        viewModel.syncData()
    }
}
