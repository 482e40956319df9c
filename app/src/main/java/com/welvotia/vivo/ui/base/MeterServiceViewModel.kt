/*
 * Base view model that binds to the meter service as soon as it is created and unbinds when it is
 * cleared. The ServiceConnection callbacks store the service interface and publish true or false
 * to a LiveData, which starts as null before any callback arrives. Navigation waits on that flag
 * because the service reference exists only after the first connection.
 */
package com.welvotia.vivo.ui.base

import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import androidx.lifecycle.MutableLiveData

import com.welvotia.vertosdk.android.aidl.IMainService
import com.welvotia.vivo.utils.Logger
import com.welvotia.vivo.utils.ViewNavigator
import com.welvotia.vivo.utils.extension.bindToMeterService
import com.welvotia.vivo.utils.extension.unbindFromMeterService

abstract class MeterServiceViewModel(vertoMeterApp: Application) : BaseViewModel(vertoMeterApp) {

    private val isMeterServiceBound = MutableLiveData<Boolean>()
    protected lateinit var meterService: IMainService

    private val connection: ServiceConnection

    init {
        isMeterServiceBound.value = null
        // connection is a val built here and handed to the binding call. The same object is later
        // passed to unbindFromMeterService in onCleared.
        connection = serviceConnection()
        vertoMeterApp.bindToMeterService(connection)
    }

    fun isMeterServiceBound(): MutableLiveData<Boolean> {
        return isMeterServiceBound
    }

    /**
     * Unbinds whether or not the service is connected now: the binding made in init stays
     * registered until then.
     */
    override fun onCleared() {
        vertoMeterApp.unbindFromMeterService( connection )
    }

    fun goToNextActivity( extras: Bundle? = null ) {
        // This guards the lateinit meterService, which is assigned only in onServiceConnected, so
        // reading it while the flag is null would throw. After a disconnect the old reference
        // remains, but the false flag blocks its use.
        if (isMeterServiceBound.value != true) return
        val nextIntent = ViewNavigator.getNextIntent( vertoMeterApp, meterService, extras )
        // If no activity has set startIntent, the intent is computed and then dropped.
        startIntent?.let { it( nextIntent ) }
    }

    private fun serviceConnection(): ServiceConnection {
        return object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                Logger.i("meter service bound")
                meterService = IMainService.Stub.asInterface( service )
                // The flag is set after meterService is assigned, so observers reacting to true
                // can already use the service.
                isMeterServiceBound().value = true
            }

            override fun onServiceDisconnected(className: ComponentName) {
                Logger.e("meter service connection lost")
                isMeterServiceBound().value = false
            }
        }
    }
}
