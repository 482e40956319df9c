/*
 * Application class that turns on Crashlytics crash reporting through Fabric as soon as the
 * process starts, registered under a fixed app identifier. Multidex support comes from the
 * MultiDexApplication base.
 */
package com.welvotia.vivo

import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric

class VertoMeterApp: MultiDexApplication(){
    private val appIdentifier: String = "com.welvotia.androidmeter"

    override fun onCreate() {
        super.onCreate()
        initCrashlytics()
    }

    private fun initCrashlytics() {
        val core = CrashlyticsCore.Builder()
            .disabled(false)
            .build()

        val kit = Crashlytics.Builder()
            .core(core)
            .build()

        Fabric.with(Fabric.Builder(this).kits(kit).appIdentifier(appIdentifier).build())
    }
}
