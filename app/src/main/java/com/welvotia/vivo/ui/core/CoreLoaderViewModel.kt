/*
 * Starts the meter core service and waits for a broadcast saying whether loading finished. On
 * success it binds to the service. Once connected, ViewNavigator picks the next screen's intent
 * from the binder interface, and that intent goes to startIntent. On failure, an ErrorAlert built
 * from the reported code goes to showError. startLoadingCore must run first, because it registers
 * the receiver that doOnCleared later unregisters, and isBound records whether an unbind is
 * needed.
 */
package com.welvotia.vivo.ui.core

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import androidx.annotation.VisibleForTesting
import com.welvotia.vertosdk.android.MainService
import com.welvotia.vertosdk.android.aidl.IMainService
import com.welvotia.vivo.ui.alert.ErrorAlert
import com.welvotia.vivo.ui.base.BaseViewModel
import com.welvotia.vivo.utils.Logger
import com.welvotia.vivo.utils.ViewNavigator
import com.welvotia.vivo.utils.extension.bindToMeterService
import com.welvotia.vivo.utils.extension.registerBroadcastReceiver
import com.welvotia.vivo.utils.extension.unbindFromMeterService

class CoreLoaderViewModel(application: Application): BaseViewModel(application) {

    /**
     * Set only from the bind call's result, so doOnCleared unbinds only after binding succeeded.
     */
    private var isBound: Boolean = false

    private val coreLoadListener = coreLoadListener()

    private val connection = serviceConnection()

    override fun onCleared() {
        super.onCleared()
        doOnCleared()
    }

    fun startLoadingCore() {
        // Registered before the service is started, so the receiver is already in place when the
        // service can send its result.
        vertoMeterApp.registerBroadcastReceiver(
            coreLoadListener,
            "com.welvotia.core-load-finished"
        )

        val intentToStartCore = Intent(
            vertoMeterApp,
            MainService::class.java
        )
        intentToStartCore.putExtra("com.welvotia.meter.service.started_from_ui", true)

        // From API 26 a service started this way must go through startForegroundService; older
        // releases use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vertoMeterApp.startForegroundService(intentToStartCore)
        } else {
            vertoMeterApp.startService(intentToStartCore)
        }
    }

    private fun coreLoadListener() = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra("com.welvotia.extra.success", false)) {
                Logger.i("core loaded successfully")
                isBound = vertoMeterApp.bindToMeterService(connection)
            } else {
                // A broadcast without a code falls back to Int.MAX_VALUE, which is still passed to
                // ErrorAlert.
                val alertCode = intent.getIntExtra("com.welvotia.extra.error_code", Int.MAX_VALUE)
                Logger.e("loading core failed, alert: $alertCode")
                showError?.invoke(
                    ErrorAlert(
                        vertoMeterApp.resources,
                        alertCode
                    )
                )
            }
        }
    }

    private fun serviceConnection() = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            Logger.i("Core loader bound to meter service")
            val meterApiService = IMainService.Stub.asInterface(service)
            // startIntent and showError are invoked with ?., so when either is null the result is
            // silently dropped.
            startIntent?.invoke(
                ViewNavigator.getNextIntent(
                    vertoMeterApp,
                    meterApiService
                )
            )
        }

        override fun onServiceDisconnected(className: ComponentName?) {}
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun doOnCleared() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so this relies on startLoadingCore having been called.
        vertoMeterApp.unregisterReceiver(coreLoadListener)

        if (isBound)
            vertoMeterApp.unbindFromMeterService(connection)
    }
}
