package com.welvotia.vertosdk.android.shared;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock for the app's background work, counted: each acquire needs its release.
 */
public class WakelockManager {
    private static WakelockManager mManager;

    private final PowerManager.WakeLock wakeLock;

    private WakelockManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VAAndroid:dispatch");
        // With reference counting the lock is freed only after as many releases as acquires.
        wakeLock.setReferenceCounted(true);
    }

    public static synchronized WakelockManager getWakelockManager(Context context) {
        if (mManager == null) {
            // Only the application context is kept, so the singleton holds no activity.
            mManager = new WakelockManager(context.getApplicationContext());
        }

        return mManager;
    }

    public synchronized void acquireWakelock() {
        // No timeout: the lock stays held until a matching release.
        wakeLock.acquire();
    }

    /**
     * A release without an acquire (a task run outside a queue) is ignored.
     */
    public synchronized void releaseWakelock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
