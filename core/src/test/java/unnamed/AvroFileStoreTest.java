/*
 * Tests AvroFileStore on Avro data files in a temporary folder. A missing file reads as null, and
 * a written record comes back with its fields and schema. writeAll of several records reads back
 * as the first one, and appending to a compressed file keeps its codec. Records are counted with a
 * generic reader, so the counts do not depend on the store's own read.
 */
package unnamed;

import static org.junit.Assert.*;

import com.welvotia.core.meters.datatypes.VAAppDataUsage;
import com.welvotia.core.meters.datatypes.VADataUsageMeasurement;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AvroFileStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static VADataUsageMeasurement measurement(long start) {
        // One app entry with no version and byte counts 1 to 4; the last is the total received
        // bytes checked below.
        VAAppDataUsage app = new VAAppDataUsage("com.a", null, 1L, 2L, 3L, 4L);
        return new VADataUsageMeasurement(Collections.<CharSequence, VAAppDataUsage>singletonMap("com.a", app), start);
    }

    /**
     * Counts every record in the file, reading with the file's own schema.
     */
    private static long count(File file) throws Exception {
        long n = 0;
        try (DataFileReader<Object> r = new DataFileReader<>(file, new GenericDatumReader<>())) {
            for (Object o : r) n++;
        }
        return n;
    }

    @Test
    public void writesReadsAndDescribesRecords() throws Exception {
        AvroFileStore<VADataUsageMeasurement> store = new AvroFileStore<>();
        File file = new File(tmp.getRoot(), "m");
        // Neither a record nor a schema can be read from a file that does not exist, and both
        // calls give null.
        assertNull(store.read(file));
        assertNull(AvroFileStore.readSchema(file));

        store.write(file, measurement(7));
        VADataUsageMeasurement back = store.read(file);
        assertEquals(7, back.getMeasurementStartTime());
        Map<CharSequence, VAAppDataUsage> apps = back.getDataTrafficApps();
        VAAppDataUsage app = apps.values().iterator().next();
        assertEquals("com.a", app.getAppIdentifier().toString());
        assertNull(app.getAppVersion());
        assertEquals(4L, app.getTotRxBytes());
        assertEquals(VADataUsageMeasurement.getClassSchema(), AvroFileStore.readSchema(file));
        assertEquals(VADataUsageMeasurement.getClassSchema(), AvroFileStore.schemaOf(VADataUsageMeasurement.class));

        File all = new File(tmp.getRoot(), "all");
        // Writing an empty list must not create the file.
        store.writeAll(all, Collections.<VADataUsageMeasurement>emptyList());
        assertFalse(all.exists());
        store.writeAll(all, Arrays.asList(measurement(1), measurement(2)));
        assertEquals(2, count(all));
        // read returns the first record of a file that holds several.
        assertEquals(1, store.read(all).getMeasurementStartTime());

        // A file that is not in Avro format makes readSchema throw IllegalArgumentException rather
        // than return null.
        File junk = tmp.newFile();
        Files.write(junk.toPath(), "not avro".getBytes());
        try {
            AvroFileStore.readSchema(junk);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appendingKeepsTheFilesCodec() throws Exception {
        File file = new File(tmp.getRoot(), "m");
        // The first write, with true, creates the file deflate-compressed. The second, with false,
        // appends to that file and must leave the codec unchanged.
        new AvroFileStore<VADataUsageMeasurement>(true).write(file, measurement(1));
        new AvroFileStore<VADataUsageMeasurement>(false).write(file, measurement(2));
        try (DataFileReader<Object> r = new DataFileReader<>(file, new GenericDatumReader<>())) {
            assertEquals("deflate", r.getMetaString("avro.codec"));
        }
        assertEquals(2, count(file));
        // Both records are in the file, and read still returns the first one.
        assertEquals(1, new AvroFileStore<VADataUsageMeasurement>().read(file).getMeasurementStartTime());
    }
}
