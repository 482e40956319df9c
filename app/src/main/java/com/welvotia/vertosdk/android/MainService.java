package com.welvotia.vertosdk.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.welvotia.core.VALog;
import com.welvotia.core.meters.datatypes.VADataUsageMeasurement;
import com.welvotia.core.panelist.VAMeterApp;
import com.welvotia.core.panelist.VAPanelist;
import com.welvotia.core.panelist.VAPanelistAPIError;
import com.welvotia.core.panelist.VAPanelistDevice;
import com.welvotia.core.panelist.VAPanelistDeviceStatus;
import com.welvotia.core.panelist.VAPanelistStatus;
import com.welvotia.vertosdk.android.aidl.IMainService;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueue;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueueManager;
import com.welvotia.vertosdk.android.shared.threading.DispatchTask;
import com.welvotia.vertosdk.android.utils.ForegroundNotification;
import com.welvotia.vertosdk.android.utils.NotificationContent;
import com.welvotia.vertosdk.android.watchdog.WatchdogService;
import com.welvotia.vivo.PushNotificationConst;
import com.welvotia.vivo.utils.SharedPreferencesUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import unnamed.AlarmScheduler;
import unnamed.AppInjector;
import unnamed.AvroFileStore;
import unnamed.DeviceIdentity;
import unnamed.PermissionUtils;
import unnamed.Sampler;
import unnamed.SamplingHandler;
import unnamed.SdkProperties;

/**
 * The meter service. The app's screens, the watchdog job and push messages start it; the screens
 * bind it through IMainService. Every start shows the foreground notification and (re)loads the
 * core on the dispatch queue, answering with the core-load-finished broadcast. The panelist API
 * work runs on the same queue and answers with the broadcast that its screen listens to.
 */
public class MainService extends Service {
    private static final String TAG = "VAAndroidService";

    public static final String PREFS_NAME = "VA_SHARED_PREFS";
    private static final String CORE_JAR = "VAAndroidCore.jar";
    private static final String SDK_SETTINGS = "vertosdk.properties";
    private static final String ACTION_CORE_LOAD_FINISHED = "com.welvotia.core-load-finished";
    private static final String ACTION_PUSH_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_JOB_PARAMS = "com.welvotia.job.params";
    private static final String EXTRA_ERROR_CODE = "com.welvotia.extra.error_code";
    private static final String ACTION_SIGN_IN_RESPONSE = "com.welvotia.sign.in.response";
    private static final String ACTION_DATA_SENT = "com.welvotia.meters.data_sent";
    private static final String ACTION_PANELIST_STATUS = "com.welvotia.action.panelist.status";
    private static final String ACTION_ABOUT_DATA = "com.welvotia.panelist.action.get.about.data";

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_METER_ON = "meter_on";
    private static final String KEY_LAST_DATA_SEND_TIME = "last_data_send_time";
    private static final String KEY_PUSH_TOKEN = "FCMtoken";
    private static final String KEY_LAST_PUSH_REGISTRATION = "last_push_registration";

    private static final String[] LOGIN_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    private static final String[] METERING_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Error code of a failed core load: the core could not be installed or read. */
    private static final int ERROR_CODE_CORE_LOAD = -1;
    /** Error codes of the panelist API work, besides the API's own error_code. */
    private static final int ERROR_CODE_NETWORK = -2;
    private static final int ERROR_CODE_UNREADABLE_ANSWER = -4;
    private static final int ERROR_CODE_METER_DATA = -8;

    private static final int SCHEDULER_ID = 1;
    private static final int DATA_SAMPLER_ID = 1;
    private static final String PUSH_CHANNEL_ID = "PushChannel";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final int WATCHDOG_JOB_ID = 1;
    /**
     * Fifteen minutes is the shortest period JobScheduler allows for a periodic job.
     */
    private static final long WATCHDOG_INTERVAL_MS = 15 * 60 * 1000L;

    /**
     * These flags are static and volatile. The dispatch queue's thread writes them, and other
     * threads read them without binding.
     */
    private static volatile boolean loadingLibrary = false;
    private static volatile boolean running = false;

    private final MainServiceBinder binder = new MainServiceBinder();
    /** The SDK settings (vertosdk.properties); null until the core has loaded. */
    private volatile SdkProperties sdkProperties;
    /** Samples the meter data on the dispatch queue's thread; null until the meters start. */
    private AlarmScheduler scheduler;

    public static boolean isLoadingLibrary() {
        return loadingLibrary;
    }

    /**
     * Starts the service with the given extras unless it is running already.
     *
     * @return whether it was started
     */
    public static boolean startServiceIfNecessary(Context context, Bundle args) {
        // The flag is true from onCreate to onDestroy, so this returns false for any instance
        // alive in that span.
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
        // Runs on every create. Scheduling the same job id again replaces the earlier job, so
        // there is only ever one watchdog.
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

        // After a kill the system restarts the service with a null intent, hence the null checks
        // above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        // scheduler is null when the meters were never started in this service.
        if (scheduler != null) {
            scheduler.close();
        }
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
        // The flag is set before the task is queued, so isLoadingLibrary is already true while the
        // load waits its turn. The finally block clears it even when the load fails.
        loadingLibrary = true;
        dispatch(new DispatchTask(this) {
            @Override
            public void execute() {
                Intent result = new Intent(ACTION_CORE_LOAD_FINISHED).setPackage(getPackageName());
                try {
                    // Only a successful load sets sdkProperties. A failed load leaves it null, so
                    // the next start tries again.
                    if (sdkProperties == null) {
                        sdkProperties = installCore();
                        // This restarts the meters after a service restart, once meter_on has been
                        // stored.
                        if (binder.isMeterOn()) {
                            startMetering();
                        }
                    }
                    result.putExtra("com.welvotia.extra.success", true);

                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "core load failed", e);
                    result.putExtra("com.welvotia.extra.success", false);
                    result.putExtra(EXTRA_ERROR_CODE, ERROR_CODE_CORE_LOAD);

                } finally {
                    loadingLibrary = false;
                }
                // Sent on every start, whether the load succeeded or not. setPackage keeps the
                // broadcast inside this app.
                sendBroadcast(result);
                if (sdkProperties != null) {
                    updateNotification();
                    registerPushToken();
                }
            }
        });
    }

    /**
     * The core jar from the assets into the dex folder (each time: an update brings a new one),
     * the SDK settings into the files folder on the first run only; then the settings are opened
     * and the core's version is kept for the About screen.
     */
    private SdkProperties installCore() throws IOException {
        // The core jar is always overwritten, so an app update replaces the core.
        copyAsset(CORE_JAR, new File(getDir("dex", MODE_PRIVATE), CORE_JAR));

        File settings = getFileStreamPath(SDK_SETTINGS);
        // Copied only when missing, so a settings file already in the files folder is kept across
        // updates.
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
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * A push message from PanelFirebaseMessagingService (the RemoteMessage under "msg"): a
     * notification with the given icon that opens the given main activity, which shows the
     * message as an alert (and opens its link). The message's data keys: "subject" and "content"
     * (the alert's title and text), "process_as" ("url" opens "internal_content" after the alert).
     */
    private void onPushMessage(Intent intent) {
        Map<String, String> data = ((RemoteMessage) intent.getParcelableExtra("msg")).getData();
        Intent open = new Intent(this, (Class<?>) intent.getSerializableExtra("com.welvotia.gcm.main_activity_class"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(PushNotificationConst.IS_PANELIST_MESSAGE, true)
                .putExtra(PushNotificationConst.EXTRA_PANELIST_MESSAGE_SUBJECT, data.get("subject"))
                .putExtra(PushNotificationConst.EXTRA_PANELIST_MESSAGE_CONTENT, data.get("content"))
                .putExtra(PushNotificationConst.EXTRA_PANELIST_MESSAGE_PROCESS_AS, data.get("process_as"))
                .putExtra(PushNotificationConst.EXTRA_PANELIST_MESSAGE_INTERNAL_CONTENT, data.get("internal_content"));
        // The message id's hash is both the notification id and the PendingIntent request code. A
        // repeated message id replaces its notification and, through FLAG_UPDATE_CURRENT, the
        // extras. Different ids stay apart.
        int id = data.get("va_message_id").hashCode();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating the same channel id again keeps the one
        // channel. Its name is the app's label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                    getString(getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
                .setSmallIcon(intent.getIntExtra("com.welvotia.gcm.notification_icon", 0))
                .setContentTitle(data.get("subject"))
                .setContentText(data.get("content"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(id, notification);
    }

    /**
     * The foreground notification's text for the current state: logged in, all metering
     * permissions granted, smart panel.
     */
    private void updateNotification() {
        boolean hasAllPermissions = true;
        for (String permission : METERING_PERMISSIONS) {
            // Every permission is checked; the result is false if any one is missing.
            hasAllPermissions &= PermissionUtils.hasPermission(this, permission);
        }
        // A cid of -1 means no sign-in yet.
        NotificationContent content = new NotificationContent(binder.isVertoPanel(), binder.getCid() != -1L, hasAllPermissions);
        // Calling startForeground again with the same id replaces the shown notification's
        // content.
        startForeground(ForegroundNotification.NOTIFICATION_ID, ForegroundNotification.INSTANCE.getNotification(this, content));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /** The service's dispatch queue, where the core load and the panelist API work run. */
    private static DispatchQueue queue() {
        return DispatchQueueManager.getInstance().getDispatchQueue(DispatchQueueManager.VA_DISPATCH_QUEUE);
    }

    private void dispatch(DispatchTask task) {
        queue().dispatchAsync(task);
    }

    /**
     * Refreshes and stores the packages, starts a data-usage baseline when none is stored, and
     * samples the meter data every sampling_interval_ms, each sample sending it. Runs on the
     * dispatch queue.
     */
    private void startMetering() {
        try {
            AppInjector injector = AppInjector.getInstance(this);
            injector.refreshPackages(true);
            // A baseline is only started when none is stored, so a restart keeps counting from the
            // last send.
            if (injector.readMeasurement() == null) {
                injector.resetDataUsage();
            }
        } catch (IOException e) {
            // A failure here is only logged. The scheduler below still starts.
            VALog.error("The packages or the data usage baseline could not be stored", e);
        }
        // Only one scheduler per service. A second startMeters just stores meter_on again.
        if (scheduler == null) {
            scheduler = new AlarmScheduler(SCHEDULER_ID, new SamplingHandler(queue().getLooper()), this);
            // The property must parse as an int. The same value is passed for both the first delay
            // and the repeat.
            int interval = Integer.parseInt(sdkProperties.getProperty("sampling_interval_ms"));
            scheduler.scheduleAfter(DATA_SAMPLER_ID, new Sampler() {
                @Override
                public void sample() {
                    // This only queues the upload; it runs later on the dispatch queue, as its own
                    // task.
                    binder.sendData();
                }

                @Override
                public void reset() {
                }
            }, interval, interval);
        }
        // meter_on is persisted so that loadCore starts the meters again after a restart.
        prefs().edit().putBoolean(KEY_METER_ON, true).apply();
    }

    /**
     * Registers the push token that PanelFirebaseMessagingService stored, once the panelist is
     * logged in, unless it is registered already. Runs on the dispatch queue.
     */
    private void registerPushToken() {
        String token = prefs().getString(KEY_PUSH_TOKEN, null);
        // A stored time of 0 means never registered. Once the time is stored, this method does not
        // send a token again.
        if (token != null && prefs().getLong(KEY_LAST_PUSH_REGISTRATION, 0) == 0 && binder.getCid() != -1L) {
            try {
                request("PUT", devicePath("push-token"), "text/plain; charset=utf-8", token.getBytes(UTF_8), null, null);
                prefs().edit().putLong(KEY_LAST_PUSH_REGISTRATION, System.currentTimeMillis()).apply();
            } catch (RequestFailed e) {
                VALog.warn("The push token was not registered: error " + e.errorCode);
            }
        }
    }

    /**
     * The data usage since the baseline, written afresh (the store appends) to the upload file and
     * read back.
     */
    private byte[] meterData() throws RequestFailed {
        File upload = getFileStreamPath("meterData.avro");
        try {
            VADataUsageMeasurement measurement = AppInjector.getInstance(this).getDataUsage();
            upload.delete();
            new AvroFileStore<VADataUsageMeasurement>().write(upload, measurement);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(upload)) {
                copy(in, data);
            }
            return data.toByteArray();
        } catch (IOException e) {
            VALog.error("The meter data could not be prepared", e);
            throw new RequestFailed(ERROR_CODE_METER_DATA, e);
        }
    }

    /** The path of a call about this device, under the panelist API's URL. */
    private String devicePath(String call) {
        // The device id is -1 before sign-in. The cid comes from the binder, which is also -1
        // before sign-in.
        return "panelists/" + binder.getCid() + "/devices/" + prefs().getInt(KEY_DEVICE_ID, -1) + "/" + call;
    }

    /**
     * Sends a request to the panelist API (its URL from the SDK settings), the body as it is when
     * it is bytes and as JSON otherwise, and reads the answer as the given type (none when null).
     *
     * @throws RequestFailed with the API's error_code, ERROR_CODE_NETWORK when the server can't be
     *                       reached, ERROR_CODE_UNREADABLE_ANSWER when its answer can't be read
     */
    private <T> T request(String method, String path, String contentType, Object body, String recaptchaToken,
                          Class<T> answerType) throws RequestFailed {
        HttpURLConnection connection = null;
        try {
            // The path is appended as it is, so panelist_api_url must end with '/'.
            connection = (HttpURLConnection) new URL(sdkProperties.getProperty("panelist_api_url") + path).openConnection();
            connection.setRequestMethod(method);
            if (recaptchaToken != null) {
                connection.setRequestProperty("X-Recaptcha-Token", recaptchaToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    // A byte[] is sent raw. Any other body is written as JSON by Jackson.
                    out.write(body instanceof byte[] ? (byte[]) body : MAPPER.writeValueAsBytes(body));
                }
            }
            // Any status outside 200 to 299 counts as failure, for example 404 / 100 = 4.
            if (connection.getResponseCode() / 100 != 2) {
                VAPanelistAPIError error = MAPPER.readValue(connection.getErrorStream(), VAPanelistAPIError.class);
                VALog.warn(method + " " + path + ": " + error);
                throw new RequestFailed(error.getErrorCode(), null);
            }
            return answerType == null ? null : MAPPER.readValue(connection.getInputStream(), answerType);

        } catch (JsonProcessingException e) {
            VALog.warn(method + " " + path + ": the answer could not be read", e);
            throw new RequestFailed(ERROR_CODE_UNREADABLE_ANSWER, e);

        } catch (IOException e) {
            VALog.warn(method + " " + path + ": the server could not be reached", e);
            throw new RequestFailed(ERROR_CODE_NETWORK, e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A failed panelist API request or meter data upload, with its error code. */
    private static class RequestFailed extends Exception {
        final int errorCode;

        RequestFailed(int errorCode, Throwable cause) {
            super(cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * What the app asks of the meter; the screens bind once the core has loaded. The requests that
     * reach the panelist API run on the dispatch queue and answer with a broadcast.
     */
    private class MainServiceBinder extends IMainService.Stub {

        @Override
        public String[] getRequiredLoginPermissions() {
            return LOGIN_PERMISSIONS;
        }

        @Override
        public String[] getRequiredMeteringPermissions() {
            return METERING_PERMISSIONS;
        }

        @Override
        public String getBrand() {
            return sdkProperties.getProperty("brand");
        }

        /**
         * Signs in with this device (its id is the system's, as the core reads it from API 23 on)
         * and keeps the panelist id as cid, the device id, the panelist portal and the username.
         */
        @Override
        public void login(final String email, final String password, final String recaptchaToken) {
            dispatch(new DispatchTask(MainService.this) {
                @Override
                public void execute() {
                    Intent result = new Intent(ACTION_SIGN_IN_RESPONSE).setPackage(getPackageName());
                    VAMeterApp meterApp = new VAMeterApp();
                    meterApp.setName(getPackageName());
                    // The core version that installCore stored.
                    meterApp.setVersion(prefs().getString("va_static_core_version", null));
                    VAPanelistDevice device = new VAPanelistDevice();
                    device.setUniqueDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    device.setDeviceType(DeviceIdentity.getDeviceType(MainService.this));
                    device.setProperties(DeviceIdentity.getDeviceProperties(MainService.this));
                    device.setMeterApp(meterApp);
                    VAPanelist panelist = new VAPanelist();
                    panelist.setUsername(email);
                    panelist.setPassword(password);
                    panelist.setPanelistDevices(Collections.singletonList(device));
                    try {
                        VAPanelistDevice registered = request("POST", "panelists/sign-in", "application/json; charset=utf-8",
                                panelist, recaptchaToken, VAPanelistDevice.class);
                        // apply updates the in-memory preferences at once. So getCid, read by
                        // registerPushToken below, already sees the new cid.
                        prefs().edit()
                                .putLong("cid", registered.getPanelistId())
                                .putInt(KEY_DEVICE_ID, registered.getDeviceId())
                                .putString("panelist_portal_url", registered.getPanelistPortalUrl())
                                .putString(SharedPreferencesUtils.KEY_USERNAME, email)
                                .apply();
                        VALog.info("Signed in as panelist " + registered.getPanelistId() + ", device " + registered.getDeviceId());
                        result.putExtra("com.welvotia.sign.in.response.success", true);

                    } catch (RequestFailed e) {
                        result.putExtra("com.welvotia.sign.in.response.success", false);
                        result.putExtra(EXTRA_ERROR_CODE, e.errorCode);
                    }
                    sendBroadcast(result);
                    // Both run after a failed sign-in too. They check the cid themselves.
                    updateNotification();
                    registerPushToken();
                }
            });
        }

        /** The panelist id, kept after login; -1 before. */
        @Override
        public long getCid() {
            return prefs().getLong("cid", -1L);
        }

        @Override
        public boolean shouldAskForVpnPermission() {
            // prepare returns null once the VPN permission has been granted.
            return VpnService.prepare(MainService.this) != null;
        }

        @Override
        public void startMeters() {
            dispatch(new DispatchTask(MainService.this) {
                @Override
                public void execute() {
                    startMetering();
                    updateNotification();
                }
            });
        }

        /** A smart panel checks all the panelist's devices. */
        @Override
        public boolean isVertoPanel() {
            return sdkProperties.getBoolean("smart_panel");
        }

        /** Other devices are active when a device other than this one has the status "active". */
        @Override
        public void checkPanelistStatus() {
            dispatch(new DispatchTask(MainService.this) {
                @Override
                public void execute() {
                    Intent result = new Intent(ACTION_PANELIST_STATUS).setPackage(getPackageName());
                    try {
                        VAPanelistStatus status = request("GET", devicePath("status"), null, null, null, VAPanelistStatus.class);
                        Integer thisDevice = prefs().getInt(KEY_DEVICE_ID, -1);
                        boolean otherDevicesActive = false;
                        for (VAPanelistDeviceStatus device : status.getDevices()) {
                            // Once true, the flag stays true for the rest of the devices.
                            otherDevicesActive |= !thisDevice.equals(device.getDeviceId()) && "active".equals(device.getStatus());
                        }
                        result.putExtra("com.welvotia.panelist.status.req.suc", true);
                        result.putExtra("com.welvotia.are.other.devices.active", otherDevicesActive);

                    } catch (RequestFailed e) {
                        result.putExtra("com.welvotia.panelist.status.req.suc", false);
                        result.putExtra(EXTRA_ERROR_CODE, e.errorCode);
                    }
                    sendBroadcast(result);
                }
            });
        }

        /** The panelist portal, kept after login. */
        @Override
        public String getPanelUrl() {
            return prefs().getString("panelist_portal_url", "");
        }

        /**
         * Uploads the data usage since the baseline; once it is sent, the baseline starts again
         * and the time is kept.
         */
        @Override
        public void sendData() {
            dispatch(new DispatchTask(MainService.this) {
                @Override
                public void execute() {
                    Intent result = new Intent(ACTION_DATA_SENT).setPackage(getPackageName());
                    try {
                        request("POST", devicePath("meter-data"), "avro/binary", meterData(), null, null);
                        // The baseline is reset only after the upload succeeded. A failed send
                        // keeps the usage for the next sample.
                        AppInjector.getInstance(MainService.this).resetDataUsage();
                        prefs().edit().putLong(KEY_LAST_DATA_SEND_TIME, System.currentTimeMillis()).apply();
                        VALog.info("Meter data sent");
                        result.putExtra("com.welvotia.core.android.data_sent_suc", true);

                    } catch (RequestFailed e) {
                        result.putExtra("com.welvotia.core.android.data_sent_suc", false);
                        result.putExtra(EXTRA_ERROR_CODE, e.errorCode);

                    } catch (IOException e) {
                        VALog.error("The data usage baseline could not be reset", e);
                        result.putExtra("com.welvotia.core.android.data_sent_suc", false);
                        result.putExtra(EXTRA_ERROR_CODE, ERROR_CODE_METER_DATA);
                    }
                    sendBroadcast(result);
                }
            });
        }

        @Override
        public boolean isMeterOn() {
            return prefs().getBoolean(KEY_METER_ON, false);
        }

        /** When the meter data was last sent; 0 before the first send. */
        @Override
        public long getLastDataSendTime() {
            return prefs().getLong(KEY_LAST_DATA_SEND_TIME, 0);
        }

        /** Uploads the lines that VALog kept, which stay kept until an upload succeeds; nothing answers. */
        @Override
        public void sendLogs() {
            dispatch(new DispatchTask(MainService.this) {
                @Override
                public void execute() {
                    // The kept lines are taken out and put back only if the upload fails.
                    String logs = VALog.takeKeptLogs();
                    try {
                        request("POST", devicePath("logs"), "text/plain; charset=utf-8", logs.getBytes(UTF_8), null, null);
                    } catch (RequestFailed e) {
                        VALog.restoreKeptLogs(logs);
                        VALog.warn("The logs were not sent: error " + e.errorCode);
                    }
                }
            });
        }

        @Override
        public void fetchAboutData() {
            dispatch(new DispatchTask(MainService.this) {
                @Override
                public void execute() {
                    Intent result = new Intent(ACTION_ABOUT_DATA).setPackage(getPackageName());
                    try {
                        JsonNode about = request("GET", "about", null, null, null, JsonNode.class);
                        result.putExtra("com.welvotia.panelist.about.data.is.successful", true);
                        // path() gives a missing node for an absent key, and getTextValue() then
                        // gives null, so the extra is null.
                        result.putExtra("com.welvotia.panelist.about.data.description", about.path("description").getTextValue());
                        result.putExtra("com.welvotia.panelist.about.data.privacyPolicyUrl", about.path("privacy_policy_url").getTextValue());
                        result.putExtra("com.welvotia.panelist.about.data.termsOfServiceUrl", about.path("terms_of_service_url").getTextValue());
                        result.putExtra("com.welvotia.panelist.about.data.panelHomepageUrl", about.path("panel_homepage_url").getTextValue());
                        result.putExtra("com.welvotia.panelist.about.data.VertoUrl", about.path("company_url").getTextValue());

                    } catch (RequestFailed e) {
                        result.putExtra("com.welvotia.panelist.about.data.is.successful", false);
                        // This extra key differs from EXTRA_ERROR_CODE, which the other answers
                        // use.
                        result.putExtra("com.welvotia.panelist.about.data.error.code", e.errorCode);
                    }
                    sendBroadcast(result);
                }
            });
        }
    }
}
