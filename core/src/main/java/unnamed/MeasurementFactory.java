/*
 * Hands out one shared factory that builds data usage measurements. getInstance uses
 * double-checked locking on a volatile field, so concurrent first calls still create a single
 * instance.
 */
package unnamed;

import android.content.Context;

import com.welvotia.core.meters.datatypes.VAAppDataUsage;
import com.welvotia.core.meters.datatypes.VADataUsageMeasurement;

import java.util.HashMap;

/**
 * Creates the meters' measurement records.
 */
public class MeasurementFactory {
    private static volatile MeasurementFactory instance;

    private MeasurementFactory() {
    }

    /**
     * The context is not read, so any context yields the same instance.
     */
    public static MeasurementFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (MeasurementFactory.class) {
                if (instance == null) {
                    instance = new MeasurementFactory();
                }
            }
        }
        return instance;
    }

    /**
     * A data usage measurement with no apps, starting now.
     */
    public VADataUsageMeasurement createDataUsage() {
        // Each call returns a new record with its own empty, mutable app map and the current
        // wall-clock millis as its start.
        return new VADataUsageMeasurement(new HashMap<CharSequence, VAAppDataUsage>(),
                System.currentTimeMillis());
    }
}
