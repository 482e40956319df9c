/*
 * Base screen that owns a view model and wires it to the activity in onCreate. Subclasses supply
 * the layout, create the view model, prepare their views and subscribe to observables. The base
 * class then routes the view model's finish, navigation and error callbacks back into this
 * activity.
 */
package com.welvotia.vivo.ui.base

import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity

import com.welvotia.vivo.ui.alert.Alert
import com.welvotia.vivo.ui.alert.AlertFragment

abstract class BaseActivity<out VM : BaseViewModel> : AppCompatActivity() {

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    lateinit var viewModel: @UnsafeVariance VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content view is set before prepareLayout so that hook can find views in it.
        setContentView(getLayoutResources())

        prepareLayout()

        // initViewModels must assign viewModel here, because the next line reads it and an
        // unassigned lateinit property would throw.
        initViewModels()

        viewModel.finishActivity = { finish() }

        viewModel.startIntent = { intent -> startActivity(intent) }

        prepareViews()

        bindToViewModelObservables()

        bindToErrors(viewModel)
    }

    @LayoutRes
    abstract fun getLayoutResources(): Int

    protected open fun prepareLayout() { }

    abstract fun initViewModels()

    abstract fun prepareViews()

    abstract fun bindToViewModelObservables()

    fun showAlert(alert: Alert) {
        AlertFragment.newInstance(alert).show(supportFragmentManager)
    }

    private fun bindToErrors(viewModel: VM) {
        viewModel.showError = { errorAlert -> showAlert(errorAlert) }
    }

}
