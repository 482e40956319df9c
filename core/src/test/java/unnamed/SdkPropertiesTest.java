/*
 * Checks that SdkProperties reads a settings file written to the app's files folder together with
 * version.properties from a jar in the app's dex folder.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkPropertiesTest {

    @Test
    public void readsSettingsAndTheCoreVersion() throws Exception {
        // Under Robolectric's own package name the version file is skipped: take the app's name.
        Context base = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            public String getPackageName() {
                return "com.welvotia.vivo";
            }
        };
        // Mode 0 is private mode.
        try (OutputStream out = base.openFileOutput("vertosdk.properties", 0)) {
            out.write("brand=vivo\nsmart_panel=true\n".getBytes("UTF-8"));
        }
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(
                new java.io.File(base.getDir("dex", 0), "VAAndroidCore.jar")))) {
            // A dummy entry comes first, so version.properties is found only if the jar is
            // searched past its first entry.
            jar.putNextEntry(new JarEntry("unnamed/Other.class"));
            jar.write(1);
            jar.putNextEntry(new JarEntry("version.properties"));
            jar.write("version_code=42\nversion_name=2.3.1\n".getBytes("UTF-8"));
        }
        // The SparseArray is empty.
        SdkProperties sdk = new SdkProperties(base, new SparseArray<Class<?>>());
        assertEquals("vivo", sdk.getProperty("brand"));
        assertTrue(sdk.getBoolean("smart_panel"));
        assertEquals(42, sdk.getVersionCode());
        assertEquals("2.3.1", sdk.getVersionName());
        assertTrue(sdk.needsMigration());
    }
}
