// Stand-in for the Crashlytics crash reporter (com.crashlytics.android), which is not served.
// Only the members the app calls. Reports are never sent: each one is logged and appended to
// files/crashlytics-reports.txt of the app that started the kit.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static File reports;
    private static String appIdentifier;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Called by Fabric.with; a disabled core keeps no reports. */
    public synchronized void start(Context context, String appIdentifier) {
        if (core.isDisabled()) {
            Log.i(TAG, "reporting disabled");
            return;
        }
        Crashlytics.appIdentifier = appIdentifier;
        reports = new File(context.getFilesDir(), "crashlytics-reports.txt");
    }

    public static synchronized void logException(Throwable throwable) {
        if (reports == null) {
            Log.w(TAG, "not started, report dropped", throwable);
            return;
        }
        Log.e(TAG, "report kept for " + appIdentifier, throwable);
        reports.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(reports, true))) {
            out.println("--- " + appIdentifier + " " + new Date());
            throwable.printStackTrace(out);
        } catch (IOException e) {
            Log.w(TAG, "report not kept", e);
        }
    }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
