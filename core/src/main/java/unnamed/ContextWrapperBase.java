/*
 * Android context wrapper that adds a lookup from int id to class, abstract property storage and
 * version details. The constructor reads the version details from a "version.properties" entry
 * inside a jar in the app's private "dex" directory. Subclasses supply property access and the
 * storage version, which needsMigration compares with 1.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public abstract class ContextWrapperBase extends ContextWrapper {
    private SparseArray<Class<?>> classes;
    private Properties versionInfo;

    public ContextWrapperBase(Context base, SparseArray<Class<?>> classes) throws IOException {
        super(base);

        this.classes = classes;

        // For either of these package names versionInfo stays null, so getVersionCode and
        // getVersionName need it loaded first.
        final boolean isRobolectricTest = "org.robolectric.default".equals(base.getPackageName())
                || "com.welvotia.core.android".equals(base.getPackageName());

        if (!isRobolectricTest) {
            // Load version details
            File dex = new File(base.getDir("dex", Context.MODE_PRIVATE), "VAAndroidCore.jar");
            versionInfo = loadVersionFile(dex, "version.properties");
        }
    }

    /**
     * SparseArray.get returns null for an id that was never added.
     */
    public Class<?> findClass(int id) {
        return classes.get(id);
    }

    abstract public void setProperty(String key, String value);
    abstract public String getProperty(String key);

    /**
     * parseBoolean is true only for "true" in any case; a missing key (null) gives false.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    abstract public int getStorageVersion();

    /**
     * Any version other than 1 needs migration; SdkProperties reports 3, so it returns true there.
     */
    public boolean needsMigration() {
        return (getStorageVersion() != 1);
    }

    public int getVersionCode() {
        // parseInt throws NumberFormatException when "version_code" is missing or not a number.
        return Integer.parseInt(versionInfo.getProperty("version_code"));
    }

    public String getVersionName() {
        return versionInfo.getProperty("version_name");
    }

    public Properties loadVersionFile(File jar, String property) throws IOException {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(jar);
            return readVersionFromJar(stream, property);
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    /**
     * Scans entries in order and loads the first whose name equals the argument exactly, reading
     * only that entry's data; returns null when none matches.
     */
    public Properties readVersionFromJar(InputStream stream, String property) throws IOException {
        JarInputStream jis = null;
        Properties version = null;
        try {
            jis = new JarInputStream(stream);
            JarEntry je;
            while ((je = jis.getNextJarEntry()) != null) {
                if (je.getName().equals(property)) {
                    version = new Properties();
                    version.load(jis);
                    break;
                }
            }
        } finally {
            IoUtils.closeQuietly(jis);
        }

        return version;
    }
}
