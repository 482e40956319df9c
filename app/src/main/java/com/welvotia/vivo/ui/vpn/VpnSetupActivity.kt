package com.welvotia.vivo.ui.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.MeterServiceActivity

/**
 * Asks for the user's consent to the meter's VPN, and moves on once it is given.
 */
class VpnSetupActivity : MeterServiceActivity<VpnSetupViewModel>() {

    private val codeVpnConsent = 2

    override fun title(): String = getString(R.string.title_vpn_setup_view)

    override fun contentLayout() = R.layout.activity_vpn_setup

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(VpnSetupViewModel::class.java)
    }

    override fun prepareViews() {
        findViewById<TextView>(R.id.titleTxtView).setText(R.string.vpn_setup_title)
        findViewById<TextView>(R.id.descriptionTxtView).text =
            getString(R.string.vpn_setup_description, getString(R.string.app_name))
        findViewById<Button>(R.id.continueBtn).setOnClickListener { askForVpnConsent() }
    }

    private fun askForVpnConsent() {
        // Null when the consent was given before.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) {
            startActivityForResult(consentIntent, codeVpnConsent)
        } else {
            proceed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refusal keeps the user on this screen.
        if (requestCode == codeVpnConsent && resultCode == Activity.RESULT_OK) proceed()
    }

    private fun proceed() {
        viewModel.goToNextActivity()
        finish()
    }
}
