// Stand-in for Fabric (io.fabric.sdk.android), the kit loader of the Crashlytics crash reporter,
// which is not served. Only the members the app calls: it starts the given kits for the app.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private final Context context;
    private final Crashlytics[] kits;
    private final String appIdentifier;

    private Fabric(Builder builder) {
        this.context = builder.context.getApplicationContext();
        this.kits = builder.kits;
        this.appIdentifier = builder.appIdentifier != null ? builder.appIdentifier : context.getPackageName();
    }

    /**
     * Starts the kits on every call; real Fabric keeps only its first instance.
     */
    public static Fabric with(Fabric fabric) {
        for (Crashlytics kit : fabric.kits) {
            kit.start(fabric.context, fabric.appIdentifier);
        }
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private Crashlytics[] kits = new Crashlytics[0];
        private String appIdentifier;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Crashlytics... kits) {
            this.kits = kits;
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
