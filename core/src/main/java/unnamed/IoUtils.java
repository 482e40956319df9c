package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IoUtils {

    /** Writes the bytes to the file, replacing what it held. */
    public static void writeBytes(byte[] data, File file) throws IOException {
        // An existing file is truncated first, so a failed write can leave it partly written.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Reads the whole file as UTF-8 text. */
    public static String readFileString(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // The buffer's size comes from the length at open. Bytes appended later are not read,
            // and the int cast limits the size.
            byte[] data = new byte[(int) file.length()];
            int total = 0;
            int read;
            while (total < data.length && (read = in.read(data, total, data.length - total)) != -1) {
                total += read;
            }
            // Only the bytes actually read are decoded, so a file that shrank gives shorter text.
            return new String(data, 0, total, "UTF-8");
        } finally {
            in.close();
        }
    }

    /** Closes the stream if there is one, ignoring a failure to close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
