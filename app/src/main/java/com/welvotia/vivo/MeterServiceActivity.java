/*
 * Base activity that starts MainService and binds to it only after the service reports that its
 * core has loaded, then hands the bound interface to a subclass. onStart registers the core-load
 * receiver and starts the service. A successful broadcast binds, and a failed one calls
 * serviceBindFailed. onServiceConnected turns the binder into IMainService and calls
 * serviceBindReady. onDestroy unbinds and unregisters. The two flags keep registering, binding,
 * unbinding and unregistering from being done twice.
 */
package com.welvotia.vivo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welvotia.vertosdk.android.MainService;
import com.welvotia.vertosdk.android.aidl.IMainService;

public abstract class MeterServiceActivity extends AppCompatActivity {
    protected static final String TAG = "VAAndroid";

    private boolean isServiceBound = false;
    private boolean isCoreLoadListenerRegistered = false;
    private IMainService mainService;

    /**
     * Runs on the main thread when the binder arrives; throwing RemoteException here sends the
     * activity down the unbind-and-fail path below.
     */
    protected abstract void serviceBindReady(IMainService mainService) throws RemoteException;
    /**
     * Called only after unbindService succeeds, not when the service process goes away on its own.
     */
    protected abstract void onUnbind();
    protected abstract void serviceBindFailed();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder resService) {
            mainService = IMainService.Stub.asInterface(resService);

            try {
                Log.d(TAG, "Service bind ready");
                serviceBindReady(mainService);

            } catch (RemoteException e) {
                // A failed setup callback drops the binder and the binding, and reports the
                // failure.
                mainService = null;
                unbindFromMeterService();
                serviceBindFailed();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service disconnected");
            // isServiceBound is left true because a BIND_AUTO_CREATE binding stays active and
            // onServiceConnected runs again if the service restarts.
            mainService = null;
        }
    };

    private BroadcastReceiver coreLoadListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so only an explicit true leads to a bind.
            boolean success = intent.getBooleanExtra("com.welvotia.extra.success", false);

            if (success) {
                bindToMeterService();

            } else {
                serviceBindFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "Starting service");

        // The receiver is registered before the service is started, so a finish broadcast sent
        // during start-up is not missed.
        registerCoreLoadListener();

        // Start the service
        Intent service = new Intent(this, MainService.class);
        startService(service);
    }

    private void bindToMeterService() {
        if (!isServiceBound) {
            Intent service = new Intent(this, MainService.class);
            service.putExtra("com.welvotia.meter.service.started_from_ui", true);

            // The stored result stops a second bind on repeat broadcasts.
            this.isServiceBound = this.bindService(service, connection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "Binding to service " + this.isServiceBound);

        }
    }

    private void unbindFromMeterService() {
        if (isServiceBound) {
            try {
                unbindService(connection);
                onUnbind();

            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Service not registered.");
            }

            this.isServiceBound = false;
        }
    }

    /**
     * Both steps check their own flag, so a subclass may call this early and the second call from
     * onDestroy does nothing.
     */
    protected void disconnectFromMeterService() {
        unbindFromMeterService();
        unregisterCoreLoadListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        disconnectFromMeterService();
    }

    private void registerCoreLoadListener() {
        if (!isCoreLoadListenerRegistered) {
            IntentFilter filter = new IntentFilter("com.welvotia.core-load-finished");
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from within the app.
            ContextCompat.registerReceiver(this, coreLoadListener, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            isCoreLoadListenerRegistered = true;
        }

    }

    private void unregisterCoreLoadListener() {
        if (isCoreLoadListenerRegistered) {
            // The flag guard avoids unregisterReceiver's IllegalArgumentException for a receiver
            // that is not registered.
            this.unregisterReceiver(coreLoadListener);
            isCoreLoadListenerRegistered = false;
        }
    }
}
