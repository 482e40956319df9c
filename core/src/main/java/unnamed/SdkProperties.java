/*
 * Context wrapper whose properties come from the app-private file "vertosdk.properties", loaded
 * once in the constructor after the base constructor has run. setProperty changes only this
 * in-memory copy. The storage version is fixed at 3.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SdkProperties extends ContextWrapperBase {
    private Properties properties;

    public SdkProperties(Context base, SparseArray<Class<?>> classes) throws IOException {
        super(base, classes);

        properties = loadProperties(base);
    }

    protected Properties loadProperties(Context base) throws IOException {
        Properties sdkProperties = new Properties();

        FileInputStream stream = null;
        try {
            // openFileInput throws FileNotFoundException when the file is absent, failing
            // construction.
            stream = base.openFileInput("vertosdk.properties");

            sdkProperties.load(stream);
        } finally {
            IoUtils.closeQuietly(stream);
        }

        return sdkProperties;

    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public int getStorageVersion() {
        return 3;
    }

    @Override
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
