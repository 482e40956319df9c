package com.welvotia.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.welvotia.vertosdk.android.MainService;
import com.welvotia.vertosdk.android.shared.threading.DispatchQueueManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AppInjector;

/**
 * The host's part that Robolectric leaves out: it creates MainService when the app starts it,
 * delivers the app's service starts, hands the service's binder to the app's binds, and opens
 * the activities the app starts. Use with @Config(shadows = AppHost.ServiceStarts.class).
 */
public class AppHost {
    /**
     * Robolectric gives each test a new Application, and this host is made per test instance.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<MainService> service;
    /**
     * Index into ServiceStarts.starts of the next start not yet delivered; it stays valid because
     * the list only grows within a test.
     */
    private int servedStarts;

    public AppHost() {
        // The list is static and outlives the test, so it is emptied to line up with servedStarts
        // at 0.
        ServiceStarts.starts.clear();
        // Lifecycle's view model factory keeps the first test's Application for the process.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // So does the core's AppInjector (and with it, the folder of its data usage baseline).
        ReflectionHelpers.setStaticField(AppInjector.class, "instance", null);
    }

    /** Records the app's service starts: Robolectric lists its binds with them. */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceStarts extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow itself; the host reads the list through
         * the class.
         */
        static final List<Intent> starts = new ArrayList<>();

        @Implementation
        protected ComponentName startService(Intent service) {
            starts.add(service);
            // Passing on keeps Robolectric's own record of the start alongside this list.
            return super.startService(service);
        }

        @Resetter
        public static void reset() {
            // Resets only the parent's state; the list is emptied when the next AppHost is made.
            ShadowContextImpl.reset();
        }
    }

    /** Delivers the app's service starts not yet delivered, and what they answer. */
    public void serveServices() throws InterruptedException {
        while (servedStarts < ServiceStarts.starts.size()) {
            // The index moves on before the start is delivered, so starts made while handling it
            // are picked up by this loop and none is delivered twice.
            startService(ServiceStarts.starts.get(servedStarts++));
        }
        idle();
    }

    /** Starts MainService (creating it the first time) and waits for its core load. */
    public void startService(Intent start) throws InterruptedException {
        if (service == null) {
            // Only the first start creates the service; later starts reach the same instance until
            // the field is set to null.
            service = Robolectric.buildService(MainService.class, start).create();
            // Registered once per service, so later binds to MainService receive this service's
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MainService.class), service.get().onBind(start));
        }
        // Every start goes in with flags 0 and start id 1.
        service.withIntent(start).startCommand(0, 1);
        idle();
    }

    /**
     * Waits until the work on the service's queue (core load, panelist API) and the main thread's
     * work have ended, however often each hands work on to the other.
     */
    public void idle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ends only when, in the same pass, the queue was idle and the main looper has nothing
        // left; running main work can post to the queue again, so both are checked once more.
        while (!awaitQueue() || !main.isIdle()) {
            main.idle();
        }
    }

    /**
     * Waits until the tasks queued on the service's queue have ended (and let go of their
     * wakelock); false when they queued more.
     */
    public static boolean awaitQueue() throws InterruptedException {
        // An array so the lambda can write the result.
        boolean[] empty = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        new Handler(DispatchQueueManager.getInstance().getDispatchQueue(DispatchQueueManager.VA_DISPATCH_QUEUE).getLooper())
                .post(() -> {
                    // Runs on the queue's thread after the tasks ahead of it; false when more work
                    // is already waiting behind this probe.
                    empty[0] = Looper.myQueue().isIdle();
                    done.countDown();
                });
        // A task that never ends fails the test after 60 seconds instead of hanging it.
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("The dispatch queue's work did not end within a minute");
        }
        return empty[0];
    }

    /** Opens a screen, with the service running as it is once the app has started. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) throws InterruptedException {
        if (service == null) {
            startService(new Intent(app, MainService.class));
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        serveServices();
        return controller;
    }

    /** The screen the app started last, or null when it started none. */
    public Class<?> nextScreen() throws ClassNotFoundException {
        // Taking the intent removes it, so a second call sees the start after it or null.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : screenOf(next);
    }

    /** Opens the screen the app started last, or returns null when it started none. */
    public Activity openStarted() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Activity activity = Robolectric.buildActivity(screenOf(next), next).setup().get();
        serveServices();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenOf(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent; an implicit one has no component to name a class.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The state a sign-in leaves: a panelist id and the panelist portal. */
    public void signIn() {
        // commit writes before returning, so the service reads these values at once.
        app.getSharedPreferences(MainService.PREFS_NAME, 0).edit()
                .putLong("cid", 1001)
                .putString("panelist_portal_url", "http://127.0.0.1:8099/panel/1001")
                .commit();
    }
}
