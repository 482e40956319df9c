package com.welvotia.vertosdk.android;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.welvotia.vertosdk.android.aidl.IMainService;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueue;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueueManager;
import com.welvotia.vertosdk.android.shared.threading.DispatchTask;
import com.welvotia.vertosdk.android.utils.ForegroundNotification;
import com.welvotia.vertosdk.android.watchdog.WatchdogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.SdkProperties;

/**
 * The meter service. The app's screens, the watchdog job and push messages start it; the screens
 * bind it through IMainService. Every start shows the foreground notification and (re)loads the
 * core on the dispatch queue, answering with the core-load-finished broadcast.
 */
public class MainService extends Service {
    private static final String TAG = "VAAndroidService";

    public static final String PREFS_NAME = "VA_SHARED_PREFS";
    private static final String CORE_JAR = "VAAndroidCore.jar";
    private static final String SDK_SETTINGS = "vertosdk.properties";
    private static final String ACTION_CORE_LOAD_FINISHED = "com.welvotia.core-load-finished";
    private static final String ACTION_PUSH_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_JOB_PARAMS = "com.welvotia.job.params";

    /** Error code of a failed core load: the core could not be installed or read. */
    private static final int ERROR_CODE_CORE_LOAD = -1;

    private static final int WATCHDOG_JOB_ID = 1;
    private static final long WATCHDOG_INTERVAL_MS = 15 * 60 * 1000L;

    private static volatile boolean loadingLibrary = false;
    private static volatile boolean running = false;

    private final IMainService.Stub binder = new MainServiceBinder();
    /** The SDK settings (vertosdk.properties); null until the core has loaded. */
    private volatile SdkProperties sdkProperties;

    public static boolean isLoadingLibrary() {
        return loadingLibrary;
    }

    /**
     * Starts the service with the given extras unless it is running already.
     *
     * @return whether it was started
     */
    public static boolean startServiceIfNecessary(Context context, Bundle args) {
        if (running) {
            return false;
        }

        Intent intent = new Intent(context, MainService.class);
        if (args != null) {
            intent.putExtras(args);
        }
        ContextCompat.startForegroundService(context, intent);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        scheduleWatchdog();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must enter the foreground at once.
        startForeground(ForegroundNotification.NOTIFICATION_ID,
                ForegroundNotification.INSTANCE.getNotification(this, null));

        loadCore();

        if (intent != null && ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onPushMessage(intent);
        } else if (intent != null && intent.hasExtra(EXTRA_JOB_PARAMS)) {
            Log.i(TAG, "started by the watchdog job");
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * The job starts the service when it is not running.
     */
    private void scheduleWatchdog() {
        JobInfo job = new JobInfo.Builder(WATCHDOG_JOB_ID, new ComponentName(this, WatchdogService.class))
                .setPeriodic(WATCHDOG_INTERVAL_MS)
                .setPersisted(true)
                .build();
        ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * Installs the core once per service; each call answers with the broadcast, so every screen
     * that starts the service hears that the core is ready.
     */
    private void loadCore() {
        loadingLibrary = true;
        DispatchQueue queue = DispatchQueueManager.getInstance().getDispatchQueue(DispatchQueueManager.VA_DISPATCH_QUEUE);
        queue.dispatchAsync(new DispatchTask(this) {
            @Override
            public void execute() {
                Intent result = new Intent(ACTION_CORE_LOAD_FINISHED).setPackage(getPackageName());
                try {
                    if (sdkProperties == null) {
                        sdkProperties = installCore();
                    }
                    result.putExtra("com.welvotia.extra.success", true);

                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "core load failed", e);
                    result.putExtra("com.welvotia.extra.success", false);
                    result.putExtra("com.welvotia.extra.error_code", ERROR_CODE_CORE_LOAD);

                } finally {
                    loadingLibrary = false;
                }
                sendBroadcast(result);
            }
        });
    }

    /**
     * The core jar from the assets into the dex folder (each time: an update brings a new one),
     * the SDK settings into the files folder on the first run only; then the settings are opened
     * and the core's version is kept for the About screen.
     */
    private SdkProperties installCore() throws IOException {
        copyAsset(CORE_JAR, new File(getDir("dex", MODE_PRIVATE), CORE_JAR));

        File settings = getFileStreamPath(SDK_SETTINGS);
        if (!settings.exists()) {
            copyAsset(SDK_SETTINGS, settings);
        }

        SdkProperties properties = new SdkProperties(this, new SparseArray<>());
        prefs().edit()
                .putInt("va_core_build_version", properties.getVersionCode())
                .putString("va_static_core_version", properties.getVersionName())
                .apply();
        return properties;
    }

    private void copyAsset(String name, File to) throws IOException {
        try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * A push message from PanelFirebaseMessagingService (the RemoteMessage under "msg").
     */
    private void onPushMessage(Intent intent) {
        Log.i(TAG, "push message received");
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * What the app asks of the meter; the screens bind once the core has loaded. The panelist API
     * work (login, status, meter data, about data, logs) is not joined yet: those requests do
     * nothing and send no answer.
     */
    private class MainServiceBinder extends IMainService.Stub {

        @Override
        public String[] getRequiredLoginPermissions() {
            return new String[0];
        }

        @Override
        public String[] getRequiredMeteringPermissions() {
            return new String[0];
        }

        @Override
        public String getBrand() {
            return sdkProperties.getProperty("brand");
        }

        @Override
        public void login(String email, String password, String recaptchaToken) {
        }

        /** The panelist id, kept after login; -1 before. */
        @Override
        public long getCid() {
            return prefs().getLong("cid", -1L);
        }

        @Override
        public boolean shouldAskForVpnPermission() {
            return VpnService.prepare(MainService.this) != null;
        }

        @Override
        public void startMeters() {
        }

        /** A smart panel checks all the panelist's devices. */
        @Override
        public boolean isVertoPanel() {
            return sdkProperties.getBoolean("smart_panel");
        }

        @Override
        public void checkPanelistStatus() {
        }

        /** The panelist portal, kept after login. */
        @Override
        public String getPanelUrl() {
            return prefs().getString("panelist_portal_url", "");
        }

        @Override
        public void sendData() {
        }

        @Override
        public boolean isMeterOn() {
            return false;
        }

        @Override
        public long getLastDataSendTime() {
            return 0;
        }

        @Override
        public void sendLogs() {
        }

        @Override
        public void fetchAboutData() {
        }
    }
}
