/*
 * Drives the app's start in Robolectric through AppHost and checks what each stage leaves behind.
 * It covers the core jar, settings file and version prefs after the loader screen, and the error
 * dialog when the settings path cannot be read. It also covers the watchdog job restarting
 * MainService, the foreground notification's text for each state, the dispatch queue's thread and
 * wakelock handling, and error logging into a crash report file. JUnit makes a new instance per
 * test, so each test gets a fresh AppHost whose constructor clears the recorded starts and the
 * static singletons.
 */
package com.welvotia.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvotia.vertosdk.android.MainService;
import com.welvotia.vertosdk.android.shared.WakelockManager;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueue;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueueManager;
import com.welvotia.vertosdk.android.shared.threading.DispatchTask;
import com.welvotia.vertosdk.android.utils.ForegroundNotification;
import com.welvotia.vertosdk.android.utils.NotificationContent;
import com.welvotia.vertosdk.android.watchdog.WatchdogService;
import com.welvotia.vivo.ui.core.CoreLoaderActivity;
import com.welvotia.vivo.ui.login.LoginActivity;
import com.welvotia.vivo.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import sun.misc.Unsafe;

/** Start and core load, watchdog, foreground notification, dispatch queue, crash reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ServiceStarts.class)
public class AppStartTest {
    /**
     * Built per test, so the static resets in AppHost's constructor run before every test, not
     * once per class.
     */
    private final AppHost host = new AppHost();

    @Test
    public void launcherLoadsTheCoreAndOpensLoginOnAFreshInstall() throws Exception {
        // No service runs yet, so open starts MainService first. It then sets up the loader,
        // delivers the starts it makes, and idles until the queue and main thread are quiet.
        host.open(CoreLoaderActivity.class);

        // No signIn call was made, so no panelist id is stored; the loader is expected to start
        // login.
        assertEquals(LoginActivity.class, host.nextScreen());
        assertTrue(new File(host.app.getDir("dex", 0), "VAAndroidCore.jar").length() > 0);
        assertTrue(host.app.getFileStreamPath("vertosdk.properties").exists());
        // The build version and static core version are read from the same prefs file that the
        // core load writes.
        assertEquals(1, host.app.getSharedPreferences("VA_SHARED_PREFS", 0).getInt("va_core_build_version", 0));
        assertEquals("1.0.0", host.app.getSharedPreferences("VA_SHARED_PREFS", 0).getString("va_static_core_version", null));
        // Loaded: the start-up text gives way to the state's (not signed in yet).
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Open Welvotia Meter to finish the setup.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedCoreLoadShowsAnErrorAndStaysOnTheLoader() throws Exception {
        // The SDK settings cannot be read: a folder stands where the file goes.
        assertTrue(host.app.getFileStreamPath("vertosdk.properties").mkdirs());

        // open still idles the service's failing core load before it returns the loader, so the
        // dialog is already shown here.
        FragmentActivity loader = host.open(CoreLoaderActivity.class).get();

        // Null means the loader started no screen after the failure.
        assertNull(host.nextScreen());
        DialogFragment alert = (DialogFragment) loader.getSupportFragmentManager().findFragmentByTag("AlertFragment");
        TextView message = alert.requireView().findViewById(R.id.messageTxtView);
        assertEquals("Unknown error (-1).", message.getText().toString());
    }

    @Test
    public void watchdogJobStartsTheServiceWhenItIsNotRunning() throws Exception {
        // The service must run first, both for the job to find it and because its start is
        // expected to schedule the watchdog job.
        host.startService(new Intent(host.app, MainService.class));
        JobScheduler scheduler = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // Only the first pending job is checked, so this expects the watchdog job to come first
        // among the scheduled jobs.
        assertEquals(WatchdogService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        WatchdogService watchdog = Robolectric.buildService(WatchdogService.class).create().get();
        // JobParameters offers no public constructor in the SDK; Unsafe.allocateInstance builds
        // one without running any constructor, leaving its fields null or zero.
        JobParameters params = (JobParameters) ReflectionHelpers.<Unsafe>getStaticField(Unsafe.class, "theUnsafe")
                .allocateInstance(JobParameters.class);
        // Starts recorded so far, so the next checks count only the starts the watchdog makes.
        int starts = AppHost.ServiceStarts.starts.size();

        // Running already: nothing to start, the job ends at once.
        assertFalse(watchdog.onStartJob(params));
        assertEquals(starts, AppHost.ServiceStarts.starts.size());

        host.service.destroy();
        // With the service destroyed, the job is expected to start it and return true, which keeps
        // the job open instead of ending it.
        assertTrue(watchdog.onStartJob(params));
        Intent start = AppHost.ServiceStarts.starts.get(starts);
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        // The same params object is expected back from the start intent's extra.
        assertEquals(params, start.getParcelableExtra("com.welvotia.job.params"));
    }

    @Test
    public void foregroundNotificationTellsStartUpAllOkAndMissingPermissions() {
        // Null content gives the start-up text. Among the three flags, a false in the second or
        // third gives the setup text whatever the first is; only with both true does the first
        // pick between the two measuring texts.
        assertEquals("Starting up…", text(null));
        assertEquals("Measuring. Your panel checks all your devices.", text(new NotificationContent(true, true, true)));
        assertEquals("Measuring.", text(new NotificationContent(false, true, true)));
        assertEquals("Open Welvotia Meter to finish the setup.", text(new NotificationContent(true, true, false)));
        assertEquals("Open Welvotia Meter to finish the setup.", text(new NotificationContent(true, false, true)));
    }

    private String text(NotificationContent content) {
        // Only the main text extra of the built notification is compared; the title and other
        // extras are not checked.
        return ForegroundNotification.INSTANCE.getNotification(host.app, content).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void dispatchQueueRunsTasksOnItsThreadUnderAWakelock() throws Exception {
        // Reads the singleton's private lock so the task can report whether it is held while the
        // task runs.
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(WakelockManager.getWakelockManager(host.app), "wakeLock");
        StringBuilder seen = new StringBuilder();
        DispatchQueue queue = DispatchQueueManager.getInstance().getDispatchQueue(DispatchQueueManager.VA_DISPATCH_QUEUE);
        DispatchTask task = new DispatchTask(host.app) {
            @Override
            public void execute() {
                // Records the running thread's name and whether the lock is held at that moment,
                // separated by a space.
                seen.append(Thread.currentThread().getName()).append(' ').append(wakeLock.isHeld());
            }
        };

        queue.dispatchSync(task);
        // The task tells the queue it has finished before it lets go of the wakelock.
        AppHost.awaitQueue();
        // The task ran on the queue's own named thread with the lock held.
        assertEquals("com.welvotia.dispatch_queue true", seen.toString());
        // Released afterwards, so the acquire and release balanced on the reference-counted lock.
        assertFalse(wakeLock.isHeld());

        // A sync dispatch behind a slower async task returns only once its own task has run.
        seen.setLength(0);
        // A 300 ms async task occupies the queue thread first.
        queue.dispatchAsync(new DispatchTask(host.app) {
            @Override
            public void execute() {
                pause();
            }
        });
        // The sync task queues behind it and sleeps another 300 ms, so dispatchSync blocks the
        // test thread for about 600 ms in all.
        queue.dispatchSync(new DispatchTask(host.app) {
            @Override
            public void execute() {
                pause();
                seen.append("sync task ran");
            }
        });
        // This fails if dispatchSync returned once its task was queued, because the append happens
        // only after both sleeps.
        assertEquals("sync task ran", seen.toString());
        // Drains the queue so neither task is still running when the next step reuses the builder.
        AppHost.awaitQueue();

        // Run outside a queue: no queue to signal, no wakelock to release.
        seen.setLength(0);
        task.run();
        // False: nothing acquired the lock for this direct call on the test thread.
        assertEquals(Thread.currentThread().getName() + " false", seen.toString());
    }

    /**
     * Sleeps 300 ms; an interruption is rethrown unchecked because execute() declares no checked
     * exceptions.
     */
    private static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void loggedErrorsAreKeptAsCrashReports() throws Exception {
        // The test expects an error logged with a throwable to be appended to
        // crashlytics-reports.txt in the files dir.
        Logger.INSTANCE.e("meter stopped", new IllegalStateException("no core"), "VAAndroid");

        String reports = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "crashlytics-reports.txt").toPath()));
        // The report should hold the string com.welvotia.androidmeter as well as the exception's
        // class and message.
        assertTrue(reports.contains("com.welvotia.androidmeter"));
        assertTrue(reports.contains("IllegalStateException: no core"));
    }
}
