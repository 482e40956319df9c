package com.welvotia.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.welvotia.vertosdk.android.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part that Robolectric leaves out: it creates MainService when the app starts it,
 * hands its binder to the app's binds, and opens the activities the app starts.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<MainService> service;
    private int servedStarts;

    public AppHost() {
        ServiceStarts.starts.clear();
    }

    /** Records the app's service starts: Robolectric lists its binds with them. */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceStarts extends ShadowContextImpl {
        static final List<Intent> starts = new ArrayList<>();

        @Implementation
        protected ComponentName startService(Intent service) {
            starts.add(service);
            return super.startService(service);
        }
    }

    /** Delivers the app's service starts (creating MainService at the first) and their answers. */
    public void serveServices() throws InterruptedException {
        while (servedStarts < ServiceStarts.starts.size()) {
            startService(ServiceStarts.starts.get(servedStarts++));
        }
        idle();
    }

    public void startService(Intent start) throws InterruptedException {
        if (service == null) {
            service = Robolectric.buildService(MainService.class, start).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MainService.class), service.get().onBind(start));
        }
        service.withIntent(start).startCommand(0, 1);
        idle();
    }

    /** Waits for the core load on the service's queue, then runs the main thread's work. */
    public void idle() throws InterruptedException {
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (MainService.isLoadingLibrary());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity the app started last, or returns null when it started none. */
    public Activity openStarted() throws InterruptedException {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        serveServices();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
