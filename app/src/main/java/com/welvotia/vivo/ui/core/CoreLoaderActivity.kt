/*
 * Starts loading the core service. It prepares ViewNavigator, lets the base class set up the
 * screen, then asks its view model to start the core.
 */
package com.welvotia.vivo.ui.core

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.base.BaseActivity
import com.welvotia.vivo.utils.ViewNavigator

class CoreLoaderActivity : BaseActivity<CoreLoaderViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        ViewNavigator.init()

        super.onCreate(savedInstanceState)

        // This call reads viewModel, so it must stay after super.onCreate, by which point
        // viewModel has to be assigned.
        viewModel.startLoadingCore()
    }

    override fun prepareViews() {}

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(CoreLoaderViewModel::class.java)
    }

    override fun bindToViewModelObservables() {}

    override fun getLayoutResources(): Int = R.layout.activity_core_loader
}
