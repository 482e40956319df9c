package unnamed;

import android.content.Context;

import com.welvotia.core.VALog;
import com.welvotia.core.android.VAPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Keeps the map of package names to package information in the file named fileName, in the app's
 * folder named dirName.
 */
public class PackageInfoStore {
    private final File file;

    public PackageInfoStore(Context context, String dirName, String fileName) {
        // getDir creates the private folder when it is missing, so save can write without making
        // it.
        this.file = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
    }

    public synchronized void save(HashMap<String, VAPackageInfo> packages) throws IOException {
        // The whole file is replaced each time. A failed write can leave it unreadable, and load
        // then treats it as empty.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(packages);
        } finally {
            out.close();
        }
    }

    /**
     * Returns the stored map, or an empty one when nothing is stored or it cannot be read.
     */
    @SuppressWarnings("unchecked")
    public synchronized HashMap<String, VAPackageInfo> load() {
        if (file.exists()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(file));
                // The cast is unchecked, so a stored map with other key or value types comes back
                // and fails only when used.
                return (HashMap<String, VAPackageInfo>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                VALog.error("Failed to read stored packages from " + file, e);
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
        return new HashMap<>();
    }
}
