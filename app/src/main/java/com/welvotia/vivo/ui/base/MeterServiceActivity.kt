/*
 * Base activity for screens that need the meter service: a shared layout holds a toolbar, a view
 * stub and a loading indicator. prepareLayout inflates the subclass content into the stub.
 * bindToViewModelObservables then switches between that content and the indicator according to
 * whether the view model is bound to the service.
 */
package com.welvotia.vivo.ui.base

import android.view.View
import android.view.ViewStub

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.welvotia.vivo.R
import com.wang.avi.AVLoadingIndicatorView

abstract class MeterServiceActivity<out VM : MeterServiceViewModel> : BaseActivity<VM>() {

    private lateinit var childView: View

    override fun prepareLayout() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar).title = title()

        // childView is assigned only here, so handleMeterServiceBindingChange depends on
        // prepareLayout having run first, which the call order in BaseActivity.onCreate ensures.
        findViewById<ViewStub>(R.id.childViewStub).setLayoutResource( contentLayout() )
        childView = findViewById<ViewStub>(R.id.childViewStub).inflate()
    }

    protected abstract fun title(): String

    @LayoutRes
    override fun getLayoutResources(): Int = R.layout.activity_meter_service

    @LayoutRes
    protected abstract fun contentLayout(): Int

    /**
     * A subclass that overrides this must call super, or the content and indicator stop following
     * the binding state.
     */
    @CallSuper
    override fun bindToViewModelObservables() {
        viewModel.isMeterServiceBound().observe(this, Observer { isMeterServiceBound ->
            handleMeterServiceBindingChange(isMeterServiceBound)
        })
    }

    /**
     * null is the view model's starting value, so the screen begins with the indicator showing and
     * the content hidden until the service connects. A later false returns the screen to that
     * state.
     */
    private fun handleMeterServiceBindingChange(isMeterServiceBound: Boolean?) {
        if (isMeterServiceBound == true) {
            childView.visibility = View.VISIBLE
            findViewById<AVLoadingIndicatorView>(R.id.coreLoadingIndicator).visibility = View.GONE
        } else if (isMeterServiceBound == false || isMeterServiceBound == null) {
            childView.visibility = View.GONE
            findViewById<AVLoadingIndicatorView>(R.id.coreLoadingIndicator).visibility = View.VISIBLE
        }
    }

}
