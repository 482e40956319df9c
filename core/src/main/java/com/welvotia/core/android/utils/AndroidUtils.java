package com.welvotia.core.android.utils;

import android.os.Environment;

import java.io.File;

public class AndroidUtils {

    /**
     * The core's folder on external storage, which outlives a reinstall of the app. Returns null
     * when no external storage is mounted or the folder cannot be made.
     */
    public static File getExternalDataDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), ".welvotia");
        // An existing folder is reused, and mkdirs also creates missing parents. If a plain file
        // already has this name, mkdirs fails and null is returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}
