package unnamed;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;

/**
 * The core's context when it runs for the push service.
 */
public abstract class FcmPushService extends ContextWrapperBase {

    /**
     * Passes the base context and class table straight to ContextWrapperBase; an IOException from
     * it reaches the caller.
     */
    public FcmPushService(Context base, SparseArray<Class<?>> classes) throws IOException {
        super(base, classes);
    }

    /**
     * The device's advertising id. It comes from Google's advertising id service, which is not
     * part of this build: there is no id, so this returns null, as when the service is missing.
     */
    public String getAdvertisingId() {
        return null;
    }
}
