/*
 * Tests AppInjector's package store and per-app traffic measurement under Robolectric, with
 * TrafficStats shadowed by a map of per-uid counters that the tests set. Each test clears the
 * singleton by reflection and installs packages on the shadow package manager. It then checks
 * stored versions and installer names, traffic counted since the last reset, and recovery from a
 * damaged measurement file. One test also has a reset reading counters while another thread
 * refreshes the packages.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;

import com.welvotia.core.meters.datatypes.VAAppDataUsage;
import com.welvotia.core.meters.datatypes.VADataUsageMeasurement;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.avro.util.Utf8;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppInjectorTest.UidTraffic.class)
public class AppInjectorTest {

    /** Per-uid traffic counters, which Robolectric does not keep. */
    @Implements(TrafficStats.class)
    public static class UidTraffic {
        /**
         * Keyed by uid, holding transmitted bytes at index 0 and received bytes at index 1. A uid
         * with no entry reads -1 for both.
         */
        static final Map<Integer, long[]> bytes = new HashMap<>();
        /** Run once, at the next read of a counter. */
        static Runnable duringRead;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return bytes.containsKey(uid) ? bytes.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // The hook is cleared before it runs, so it fires once, and any counter read made
            // while it runs does not start it again.
            Runnable hook = duringRead;
            duringRead = null;
            if (hook != null) {
                hook.run();
            }
            return bytes.containsKey(uid) ? bytes.get(uid)[1] : -1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AppInjector injector;

    @Before
    public void setUp() throws Exception {
        // getInstance keeps its injector in this static field; setting it to null makes each test
        // get a newly built injector.
        Field instance = AppInjector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UidTraffic.bytes.clear();
        injector = AppInjector.getInstance(app);
    }

    private PackageInfo install(String name, String version, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    private static void traffic(int uid, long tx, long rx) {
        UidTraffic.bytes.put(uid, new long[] { tx, rx });
    }

    @Test
    public void tracksPackagesInTheStore() throws Exception {
        // The version is given with spaces around it, and getPackageVersion is expected to return
        // it trimmed.
        install("com.a", " 1.0 ", 10001);
        install("com.b", "2.0", 10002);
        // Installing alone stores nothing; packages reach the injector only through
        // refreshPackages.
        assertTrue(injector.getPackages().isEmpty());
        injector.refreshPackages(true);
        assertEquals("1.0", injector.getPackageVersion("com.a"));
        assertEquals(10002, injector.getPackages().get("com.b").getUid());

        PackageInfo c = install("com.c", "3.0", 10003);
        app.getPackageManager().setInstallerPackageName("com.c", "com.android.vending");
        injector.addPackage("com.c");
        injector.removePackage("com.a");
        // Reinstalling under the same uid with a new version, then calling updatePackage, replaces
        // the stored entry.
        install("com.b", "2.1", 10002);
        injector.updatePackage("com.b");

        Map<String, ?> stored = injector.getPackages();
        assertFalse(stored.containsKey("com.a"));
        assertEquals("2.1", injector.getPackages().get("com.b").getVersionName());
        assertEquals("3.0", injector.getPackageVersion("com.c"));
        // A removed package reads as "unknown" rather than null.
        assertEquals("unknown", injector.getPackageVersion("com.a"));
        assertEquals("Google Play", injector.getInstallerName(c));
        assertEquals("Unknown", injector.getInstallerName(install("com.d", "1", 10004)));
    }

    @Test
    public void measuresTrafficSinceTheLastReset() throws Exception {
        install("com.a", "1.0", 10001);
        install("com.b", "2.0", 10002);
        // The counters at the reset become the baseline: for uid 10001, 1000 bytes sent and 2000
        // received.
        traffic(10001, 1000, 2000);
        traffic(10002, 50, 60);
        injector.refreshPackages(false);
        injector.resetDataUsage();

        traffic(10001, 1500, 2600);
        traffic(10002, 40, 60); // counters went down (a reboot): dropped
        install("com.c", "3.0", 10003);
        traffic(10003, 10, 20);
        injector.addPackage("com.c");
        Map<CharSequence, VAAppDataUsage> apps = injector.getDataUsage().getDataTrafficApps();
        // Only com.a and com.c appear, com.c having been added after the reset.
        assertEquals(2, apps.size());
        VAAppDataUsage a = apps.get(new Utf8("com.a"));
        // Since the reset, com.a sent 1500 - 1000 = 500 bytes and received 2600 - 2000 = 600. The
        // total keeps the raw counter of 1500.
        assertEquals(500, a.getTxBytes());
        assertEquals(600, a.getRxBytes());
        assertEquals(1500, a.getTotTxBytes());
        VAAppDataUsage c = apps.get(new Utf8("com.c"));
        // A package added after the reset counts its whole counter, 10 bytes sent, as its traffic.
        assertEquals(10, c.getTxBytes());
        assertEquals("3.0", c.getAppVersion().toString());

        // A second reset moves the baseline.
        injector.resetDataUsage();
        // After the second reset the baseline is 1500 sent and 2600 received. So 1700 gives 200,
        // and an unchanged 2600 gives 0.
        traffic(10001, 1700, 2600);
        a = injector.getDataUsage().getDataTrafficApps().get(new Utf8("com.a"));
        assertEquals(200, a.getTxBytes());
        assertEquals(0, a.getRxBytes());
    }

    @Test
    public void aResetReadsThePackagesWithNoRefreshInBetween() throws Exception {
        install("com.a", "1.0", 10001);
        install("com.b", "2.0", 10002);
        traffic(10001, 1000, 2000);
        traffic(10002, 50, 60);
        injector.refreshPackages(false);
        ExecutorService refresher = Executors.newSingleThreadExecutor();
        List<Future<?>> refresh = new ArrayList<>();
        // Another thread refreshes the packages while the reset reads their counters.
        UidTraffic.duringRead = () -> {
            // The refresh is submitted from inside the reset's first received-bytes read, so it
            // runs while the reset is still reading. The bounded wait keeps the reset from hanging
            // if the refresh cannot finish first.
            refresh.add(refresher.submit(() -> injector.refreshPackages(false)));
            try {
                refresh.get(0).get(500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // It waits for the reset to end; its outcome is checked below.
            }
        };

        injector.resetDataUsage();
        // The refresh must end without error once the reset has returned; get rethrows any
        // exception the refresh raised.
        refresh.get(0).get(10, TimeUnit.SECONDS);
        refresher.shutdown();
        // Both packages must be in the measurement left by the reset.
        assertEquals(2, injector.readMeasurement().getDataTrafficApps().size());
    }

    @Test
    public void startsAgainFromACorruptMeasurementFile() throws Exception {
        install("com.a", "1.0", 10001);
        traffic(10001, 1000, 2000);
        injector.refreshPackages(false);
        injector.resetDataUsage();
        long before = System.currentTimeMillis();
        // The measurement is kept in a file named dataUsage, in a Datausage folder under the app's
        // files folder.
        File file = new File(app.getFileStreamPath("Datausage"), "dataUsage");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(raf.length() - 1); // the block's sync marker
            int last = raf.read();
            raf.seek(raf.length() - 1);
            // Flipping every bit of the last byte makes the file unreadable while keeping its
            // length.
            raf.write(last ^ 0xFF);
        }
        traffic(10001, 1500, 2600);

        VADataUsageMeasurement m = injector.getDataUsage();
        // Reading the damaged file yields a new measurement with no apps. Its start time is no
        // earlier than just before the damage.
        assertTrue(m.getDataTrafficApps().isEmpty());
        assertTrue(m.getMeasurementStartTime() >= before);
        // readMeasurement still reports the raw total of 1500 for com.a, so counters keep being
        // read after the restart.
        assertEquals(1500, injector.readMeasurement().getDataTrafficApps().get(new Utf8("com.a")).getTotTxBytes());
    }
}
