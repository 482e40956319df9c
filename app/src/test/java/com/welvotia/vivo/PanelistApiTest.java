/*
 * Runs the app's panelist flows against a local PanelistApiServer bound to a free port. Before
 * each test, a copy of the bundled SDK settings is written into the files dir, with the API URL
 * pointed at that port, where the core load reads it. Tests sign in either through the login
 * screen or straight through the service binder. They then drive screens and the service with
 * AppHost, idling the dispatch queue and main looper after each step. Only then do they check the
 * server's stored data, prefs, alarms and dialogs. The server keeps its files in a temporary
 * folder that the rule removes after each test.
 */
package com.welvotia.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.welvotia.vertosdk.android.MainService;
import com.welvotia.vertosdk.android.aidl.IMainService;
import com.welvotia.vivo.fcm.PanelFirebaseMessagingService;
import com.welvotia.vivo.ui.about.AboutActivity;
import com.welvotia.vivo.ui.core.CoreLoaderActivity;
import com.welvotia.vivo.ui.main.MainActivity;
import com.welvotia.vivo.ui.setup.SetupPreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import panelistapi.PanelistApiServer;
import unnamed.AppInjector;

/** Login, dashboard, About and push over the panelist API stand-in, and the meter's rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ServiceStarts.class)
public class PanelistApiTest {
    /**
     * The rule creates the folder before each test and deletes it after. The server writes its
     * data here, such as panelists.json and the devices subfolders.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    /**
     * Reassigned in the About test to a new server on the same port after the first one is
     * stopped.
     */
    private PanelistApiServer api;

    /** The stand-in on a free port; the SDK settings in the files dir point at it. */
    @Before
    public void startApi() throws Exception {
        // Port 0 asks for any free port; getPort returns the one actually bound.
        api = new PanelistApiServer(0, folder.getRoot());
        Properties settings = new Properties();
        // Starting from the bundled asset keeps every other setting at its shipped value; only
        // panelist_api_url is changed.
        try (InputStream in = host.app.getAssets().open("vertosdk.properties")) {
            settings.load(in);
        }
        settings.setProperty("panelist_api_url", "http://127.0.0.1:" + api.getPort() + "/v1/");
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("vertosdk.properties"))) {
            // Properties.store escapes the colons in the URL, and loading the file reverses that
            // escaping.
            settings.store(out, null);
        }
        // READ_PHONE_STATE is granted in every test; WRITE_EXTERNAL_STORAGE only in
        // openDashboardAs.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopApi() {
        // Runs even when a test already stopped or replaced the server, so the server held in the
        // field at the end is the one stopped.
        api.stop();
    }

    @Test
    public void loginSignsInFromItsScreenAndShowsTheApiError() throws Exception {
        // This device id is what the server is expected to store in panelists.json, which is
        // checked after the sign-in.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "anna-phone");
        host.open(CoreLoaderActivity.class);
        // openStarted builds the screen the loader started, with the loader's own intent, then
        // delivers the service starts it makes.
        FragmentActivity login = (FragmentActivity) host.openStarted();

        signIn(login, "anna@example.com", "anna-pass-0");
        // A wrong password shows the API's error in the alert and starts no screen.
        assertEquals("Wrong password.", alertText(login));
        assertNull(host.nextScreen());

        signIn(login, "anna@example.com", "anna-pass-1");
        // A correct password leads to setup preview, and the service reports panelist id 1001 and
        // the portal URL the server returned.
        assertEquals(SetupPreviewActivity.class, host.nextScreen());
        assertEquals(1001, service().getCid());
        assertEquals("https://panel.example.com/portal/1001", service().getPanelUrl());
        assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "panelists.json").toPath()), "UTF-8")
                .contains("\"anna-phone\""));

        // A second login screen shows the email remembered from the sign-in.
        Activity again = host.open(login.getClass()).get();
        assertEquals("anna@example.com", text(again, R.id.emailAutoCompleteTxtView));
    }

    @Test
    public void dashboardShowsThePanelistAndSyncsTheData() throws Exception {
        // openDashboardAs signs in through the service binder rather than the login screen.
        Activity main = openDashboardAs("anna@example.com", "anna-pass-1");
        assertEquals("1001", text(main, R.id.panelistNumberTxtView));
        assertEquals("Welvotia Panel", text(main, R.id.panelNameTxtView));
        assertEquals(host.app.getString(R.string.msg_panelist_devices_connected), text(main, R.id.statusTxtView));
        assertEquals(host.app.getString(R.string.last_sync_none), text(main, R.id.syncStatusTxtView));
        // Every permission is given and the sign-in is done, so the notification shows the first
        // measuring text.
        assertEquals("Measuring. Your panel checks all your devices.", shadowOf(host.service.get())
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // Each tap sends one batch. The server numbers the files meter-data-1 and meter-data-2
        // under device 503, so both files existing proves two separate sends.
        for (int n = 1; n <= 2; n++) {
            main.findViewById(R.id.syncDataBtn).performClick();
            host.idle();
            assertTrue(new File(folder.getRoot(), "devices/503/meter-data-" + n + ".avro").exists());
        }
        assertEquals(host.app.getString(R.string.last_sync_just_now), text(main, R.id.syncStatusTxtView));

        api.stop();
        main.findViewById(R.id.syncDataBtn).performClick();
        host.idle();
        // With the server stopped, the third tap cannot connect and the alert shows the connection
        // error.
        assertEquals("The server could not be reached. Check the connection.", alertText((FragmentActivity) main));
    }

    @Test
    public void otherDevicesAreActiveOnlyWhenAnotherDeviceIsActive() throws Exception {
        // Ben's only other device is inactive; this one, just signed in, is active.
        Activity main = openDashboardAs("ben@example.com", "ben-pass-2");
        // The status reads not connected although this device itself is active.
        assertEquals(host.app.getString(R.string.msg_panelist_devices_not_connected), text(main, R.id.statusTxtView));
    }

    @Test
    public void sentDataStartsANewBaselineAndAFailedSendKeepsIt() throws Exception {
        openDashboardAs("anna@example.com", "anna-pass-1");
        // The baseline's start time before any send.
        long baseline = AppInjector.getInstance(host.app).readMeasurement().getMeasurementStartTime();
        // 5 ms pass, so a baseline taken by the send gets a strictly later millisecond time.
        Thread.sleep(5);

        service().sendData();
        host.idle();
        // The sent batch carries the old baseline's start time.
        assertEquals(baseline, api.getLastMeterData(503).get(0).get("measurementStartTime"));
        long next = AppInjector.getInstance(host.app).readMeasurement().getMeasurementStartTime();
        assertTrue(next > baseline);
        // The last send time is not before the new baseline's start.
        assertTrue(service().getLastDataSendTime() >= next);

        api.stop();
        service().sendData();
        host.idle();
        // A failed send leaves the baseline as it was.
        assertEquals(next, AppInjector.getInstance(host.app).readMeasurement().getMeasurementStartTime());
    }

    @Test
    public void metersSampleOnTheirIntervalAndStayOnAfterARestart() throws Exception {
        openDashboardAs("anna@example.com", "anna-pass-1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm sample = alarms.peekNextScheduledAlarm();
        // The sample alarm is due about 3600000 ms from now. The 1000 ms tolerance allows for the
        // time between scheduling and this check.
        assertEquals(3600000, sample.getTriggerAtMs() - System.currentTimeMillis(), 1000);

        // Fires the alarm's PendingIntent as the system would; the sample is expected to send
        // exactly one batch.
        sample.operation.send();
        host.idle();
        assertEquals(1, api.getLastMeterData(503).size());
        long nextSample = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Firing it re-armed the alarm another 3600000 ms ahead.
        assertEquals(3600000, nextSample - System.currentTimeMillis(), 1000);

        // A new service (as after the system stopped it) loads the core and samples again.
        host.service.destroy();
        // With the controller cleared, AppHost.startService builds and creates a fresh MainService
        // instead of restarting the destroyed one.
        host.service = null;
        // 5 ms pass, so an alarm the new service arms for the same interval lands strictly after
        // nextSample.
        Thread.sleep(5);
        host.startService(new Intent(host.app, MainService.class));
        // Asked of the new service, so the meter's on state must outlive the restart.
        assertTrue(service().isMeterOn());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > nextSample);
    }

    @Test
    public void aboutShowsThePanelTextAndLinksAndSendsTheLogs() throws Exception {
        openDashboardAs("anna@example.com", "anna-pass-1");
        Activity about = host.open(AboutActivity.class).get();
        assertTrue(text(about, R.id.verto_desc).startsWith("This panel measures how its members use their devices"));

        about.findViewById(R.id.privacy_policy_btn).performClick();
        // getNextStartedActivity removes each started intent as it is read, so each check sees
        // only its own click.
        assertEquals("https://panel.example.com/privacy", shadowOf(host.app).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_verto_btn).performClick();
        assertEquals("https://company.example.com/", shadowOf(host.app).getNextStartedActivity().getDataString());

        // A failed send keeps the lines for the next one.
        int port = api.getPort();
        api.stop();
        about.findViewById(R.id.send_logs_button).performClick();
        host.idle();
        api = new PanelistApiServer(port, folder.getRoot());
        about.findViewById(R.id.send_logs_button).performClick();
        host.idle();
        // The second send should carry the sign-in line and the line about the first send's
        // failure, so the lines from the failed send were kept.
        assertTrue(api.getLastLogs(503).contains("Signed in as panelist 1001, device 503"));
        assertTrue(api.getLastLogs(503).contains("The logs were not sent: error -2"));
    }

    @Test
    public void pushTokenIsRegisteredAndAMessageOpensTheDashboardWithItsAlert() throws Exception {
        PanelFirebaseMessagingService fcm = Robolectric.buildService(PanelFirebaseMessagingService.class).create().get();
        // The token arrives before sign-in; the test expects it to be registered with the server
        // once the panelist is signed in.
        fcm.onNewToken("token-1");
        openDashboardAs("anna@example.com", "anna-pass-1");
        assertEquals("token-1", api.getLastPushToken(503));
        // A registration timestamp stored in the service's prefs.
        assertTrue(host.app.getSharedPreferences(MainService.PREFS_NAME, 0).getLong("last_push_registration", 0) > 0);

        Bundle data = new Bundle();
        data.putString("va_message_id", "m-1");
        data.putString("subject", "New survey");
        data.putString("content", "Tell us about your week.");
        data.putString("process_as", "url");
        data.putString("internal_content", "https://panel.example.com/survey");
        // A message built from plain data keys. With process_as set to url, its internal_content
        // is expected to open once the alert is confirmed.
        fcm.onMessageReceived(new RemoteMessage(data));
        // Delivers the service starts that handling the message made.
        host.serveServices();

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the message id's hashCode.
        Notification notification = shadowOf(notifications).getNotification("m-1".hashCode());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // The intent behind the notification's tap opens MainActivity, as a tap would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        host.serveServices();
        assertEquals("Tell us about your week.", alertText(main));

        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AlertFragment");
        alert.requireView().findViewById(R.id.okBtn).performClick();
        // OK in the alert is expected to start a view of the internal_content URL.
        assertEquals("https://panel.example.com/survey", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    /** Signed in through the service, all permissions given, the dashboard opened. */
    private Activity openDashboardAs(String email, String password) throws Exception {
        // Each email gets its own device id, so each panelist signs in from a different device.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, email + "-phone");
        // Write storage is granted here so that all permissions are given before the dashboard
        // opens.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.startService(new Intent(host.app, MainService.class));
        service().login(email, password, "vertoBypasslocal-run");
        // Idling lets the login over the API finish on the dispatch queue before the dashboard
        // opens.
        host.idle();
        return host.open(MainActivity.class).get();
    }

    private IMainService service() {
        // Wraps the binder from onBind as the AIDL interface; when that binder is a local stub,
        // asInterface returns it directly, so the calls run in process.
        return IMainService.Stub.asInterface(host.service.get().onBind(null));
    }

    private void signIn(Activity login, String email, String password) throws Exception {
        ((TextView) login.findViewById(R.id.emailAutoCompleteTxtView)).setText(email);
        ((TextView) login.findViewById(R.id.passwordEditTxt)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // The click starts the sign-in; idling lets the API call and its answer reach the screen
        // before the caller checks.
        host.idle();
    }

    private static String alertText(FragmentActivity activity) {
        // The tag is AlertFragment; when no alert is shown the lookup gives null and requireView
        // throws, which fails the test.
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertFragment");
        return ((TextView) alert.requireView().findViewById(R.id.messageTxtView)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
