package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /** Whether this app (or the process calling into it) holds the permission. */
    public static boolean hasPermission(Context context, String permission) {
        // Takes full permission names, such as android.permission.READ_PHONE_STATE.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
