/*
 * Wraps Context calls to register a receiver for one action, and to bind or unbind MainService;
 * unbinding must pass the same ServiceConnection that was given to bindToMeterService.
 */
package com.welvotia.vivo.utils.extension

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import com.welvotia.vertosdk.android.MainService

fun Context.registerBroadcastReceiver(broadcastReceiver: BroadcastReceiver, action: String) {
    registerReceiver(broadcastReceiver, IntentFilter(action))
}

fun Context.bindToMeterService(connection: ServiceConnection): Boolean {
    val bindIntent = Intent(this, MainService::class.java).apply {
        putExtra("com.welvotia.meter.service.started_from_ui", true)
    }

    // BIND_AUTO_CREATE creates the service if needed, and a false result means the bind request
    // failed.
    return bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)
}

fun Context.unbindFromMeterService(connection: ServiceConnection) {
    unbindService(connection)
}
