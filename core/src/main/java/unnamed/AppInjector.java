package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.util.SparseArray;

import com.welvotia.core.VALog;
import com.welvotia.core.android.VAPackageInfo;
import com.welvotia.core.meters.datatypes.VAAppDataUsage;
import com.welvotia.core.meters.datatypes.VADataUsageMeasurement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.util.Utf8;

public class AppInjector {
    /* Names for system UIDs that have no package of their own */
    private static final SparseArray<String> UID_NAMES = new SparseArray<String>();

    static {
        // These system UIDs have no package of their own. They are named here so their traffic can
        // still be reported.
        UID_NAMES.put(0, "android.system.root");
        UID_NAMES.put(Process.SYSTEM_UID, "android.system");
        UID_NAMES.put(1008, "android.system.compass");
        UID_NAMES.put(Process.WIFI_UID, "android.system.wifi");
        UID_NAMES.put(1012, "android.system.install");
        UID_NAMES.put(1013, "android.system.media");
        UID_NAMES.put(1016, "android.system.vpn");
        UID_NAMES.put(1021, "android.system.gps");
    }

    @SuppressLint("StaticFieldLeak")
    private static volatile AppInjector instance;

    private Context context;
    private PackageManager packageManager;
    private HashMap<String, VAPackageInfo> packages; // This is the map of package names to package information.
    private boolean packagesLoaded; // boolean indicating if packages data has already been retrieved/loaded.

    private AvroFileStore<VADataUsageMeasurement> dataUsageStore; //persists the raw data usage measurement.
    private File dataFile;
    private PackageInfoStore packageInfoStore;

    private AppInjector(Context context) {
        this.context = context;
        this.packageManager = this.context.getPackageManager();
        this.packages = new HashMap<>();
        this.packagesLoaded = false;

        //we hold the data usage stats here.
        File dir = this.context.getFileStreamPath("Datausage");
        // mkdir does not create parent folders. A failure here stops construction, so no instance
        // is created.
        if (!dir.exists() && !dir.mkdir()) {
            throw new RuntimeException("Could not create dir " + dir.getAbsolutePath());
        }
        this.dataFile = new File(dir, "dataUsage");
        this.dataUsageStore = new AvroFileStore<>();

        this.packageInfoStore = new PackageInfoStore(this.context, "installed_apps", "apps_info");
    }

    public static AppInjector getInstance(Context context) {

        // Double-checked locking relies on the volatile field. Only the first caller's Context is
        // kept; later Contexts are ignored.
        if (instance == null) {
            synchronized (AppInjector.class) {
                if (instance == null) {
                    instance = new AppInjector(context);
                }
            }
        }
        return instance;
    }

    /**
     * This returns what was last saved to disk, not the in-memory map. The two can differ until
     * refreshPackages(true) or an add, remove or update saves again.
     */
    public synchronized HashMap<String, VAPackageInfo> getPackages() {
        return this.packageInfoStore.load();
    }

    private synchronized void savePackages(HashMap<String,VAPackageInfo> packages) throws IOException {
        this.packageInfoStore.save(packages);
    }

    /* Rebuilds the package name to package info map */
    public synchronized HashMap<String, VAPackageInfo> refreshPackages(boolean storePackages) throws IOException {
        List<PackageInfo> installedPackages = getInstalledPackages();
        String versionName;
        // The shared map is cleared and refilled inside this synchronized method; its readers hold
        // the same lock, so none sees it partly filled.
        clearPackages();
        for (PackageInfo info: installedPackages) {
            versionName = info.versionName;
            if (versionName != null) {
                versionName = versionName.trim();
            }
            // Names are trimmed here, but addPackage and friends store the name as given. The same
            // package could therefore end up under two keys if a name has spaces around it.
            this.packages.put(info.packageName.trim(), new VAPackageInfo(versionName,info.applicationInfo.uid));
        }

        this.packagesLoaded = true;
        if (storePackages) {
            savePackages(this.packages);
        }
        return this.packages;
    }


    public void addPackage(String packageName) throws IOException, NameNotFoundException {
        PackageInfo pi;

        // The lookup happens outside the lock. A NameNotFoundException is thrown before the map or
        // the file is changed.
        pi = packageManager.getPackageInfo(packageName, 0);
        synchronized (this) {
            packages.put(packageName, new VAPackageInfo(pi.versionName, pi.applicationInfo.uid));
            savePackages(packages);
        }
    }

    public void removePackage(String packageName) throws IOException {
        synchronized (this) {
            if (packages.containsKey(packageName)) {
                packages.remove(packageName);
                savePackages(packages);
            }
        }
    }

    public void updatePackage(String packageName) throws IOException, NameNotFoundException {
        PackageInfo pi;

        synchronized (this) {
            // Packages not already tracked are ignored, so an update never adds an entry.
            if (packages.containsKey(packageName)) {
                pi = packageManager.getPackageInfo(packageName, 0);
                VAPackageInfo vaPackageInfo = packages.get(packageName);
                vaPackageInfo.setVersionName(pi.versionName);
                vaPackageInfo.setUid(pi.applicationInfo.uid);
                packages.put(packageName, vaPackageInfo);
                savePackages(packages);
            }
        }
    }

    public synchronized String getPackageVersion(String packageName) {
        VAPackageInfo packageInfo;

        packageInfo = packages.get(packageName);
        if (packageInfo == null || packageInfo.getVersionName() == null) {
            return "unknown";
        }

        return packageInfo.getVersionName();
    }

    public String getVersionName(String packageName) throws NameNotFoundException {
        PackageInfo pi;
        String versionName;

        pi = packageManager.getPackageInfo(packageName, 0);
        versionName = pi.versionName;
        if (versionName == null) {
            versionName = "unknown";
        }


        return versionName;
    }

    public List<PackageInfo> getInstalledPackages() {
        return packageManager.getInstalledPackages(0);
    }

    /* Clears the package map */
    public void clearPackages() {
        if (!packages.isEmpty()) {
            packages.clear();
        }
    }

    public boolean isSystemApp(ApplicationInfo pInfo) {
        return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /* Returns a friendly installer name */
    public String getInstallerName(PackageInfo packageInfo) {
        return resolveInstaller(packageInfo.packageName);
    }

    private String resolveInstaller(String packageName) {
        String installer = packageManager.getInstallerPackageName(packageName);
        String installerName = "Unknown";

        if (installer != null) {
            // Only these two installer package names are mapped to a name. Any other installer, or
            // none at all, gives "Unknown".
            if (installer.equals("com.android.vending")) {
                installerName = "Google Play";
            } else if (installer.equals("com.amazon.venezia")) {
                installerName = "Amazone AppStore";
            }
        }

        return installerName;
    }

    public boolean isInstalledFromGooglePlay() {
        // This relies on the exact text returned by resolveInstaller, so changing that label
        // breaks this check.
        return resolveInstaller(context.getPackageName()).equals("Google Play");
    }

    /* Deletes the persisted data usage measurement file */
    public void deleteDataFile() throws IOException {
        synchronized (dataUsageStore) {
            // The result of delete() is ignored, so a file that could not be deleted is not
            // reported.
            dataFile.delete();
        }
    }

    //gets the latest data usage stats.
    public VADataUsageMeasurement getDataUsage() throws IOException {

        // The whole read, compare and rebuild sequence holds the store lock, so a reset or delete
        // cannot change the file partway through.
        synchronized (dataUsageStore) {

            VADataUsageMeasurement measurement;
            try {
                // A corrupt file raises AvroRuntimeException. Deleting it and rebuilding from the
                // live counters means the second read sees a fresh baseline. Any read failure in
                // that retry is passed on to the caller.
                measurement = readMeasurement();
            } catch(AvroRuntimeException avroRuntimeException){
                VALog.error("Failed to get persisted data usage data.",avroRuntimeException);
                //The file could not be read. Lets reset everything
                deleteDataFile();
                //the data usage file has been erased, create a new one.
                resetDataUsage();
                //read it again
                measurement = readMeasurement();
            }

            // A null record from the store is turned into an IOException, so the rest of the
            // method never sees a missing measurement.
            if(measurement==null){
                throw new IOException("Failed to get persisted data for data usage measurement!");
            }

            long currentTxBytes;
            long currentRxBytes;

            // The current app data traffic map.
            Map<CharSequence, VAAppDataUsage> currentApps = measurement.getDataTrafficApps();

             /* Get a map of packages by identifier. */
            HashMap<Utf8, VAPackageInfo> packageIds = getPackagesByIdentifier();

            // Loop through tracked apps and update their traffic since the previous totals.
            VAPackageInfo packageInfo;
            VAAppDataUsage appTrafficData;
            long previousTxTotal;
            long previousRxTotal;

            Iterator<Map.Entry<CharSequence, VAAppDataUsage>> iterator = currentApps.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<CharSequence, VAAppDataUsage> entry = iterator.next();
                // Removing the key from packageIds means whatever is left after this loop is a
                // package with traffic that is not yet in the measurement. The key is a
                // CharSequence read from the stored record and is looked up in a map keyed by
                // Utf8, so a match depends on the stored key's equals and hashCode agreeing with
                // Utf8.
                packageInfo = packageIds.remove(entry.getKey());

                //Check if package still exists on device.
                if (packageInfo != null) {
                    appTrafficData = entry.getValue();
                    int uid = packageInfo.getUid();
                    currentTxBytes = getTxBytes(uid);
                    currentRxBytes = getRxBytes(uid);
                    // An entry is dropped if both counters are unchanged, or if either counter
                    // went below the stored total. Otherwise the new delta is the current total
                    // minus the stored total. For example, stored tx 1000 and current tx 1500
                    // gives txBytes 500.
                    if (currentTxBytes == (appTrafficData.getTotTxBytes()) && currentRxBytes == (appTrafficData.getTotRxBytes())
                        ||(currentTxBytes < (appTrafficData.getTotTxBytes())|| currentRxBytes < (appTrafficData.getTotRxBytes()))){
                        //Case:
                        //-1. No new traffic since the previous totals, we can delete.
                        //-2. The total data usage decreased below the previous totals.
                        iterator.remove();
                    } else {
                        previousTxTotal = appTrafficData.getTotTxBytes();
                        previousRxTotal = appTrafficData.getTotRxBytes();
                        //subtract previous total
                        appTrafficData.setTxBytes(currentTxBytes - previousTxTotal);
                        appTrafficData.setRxBytes(currentRxBytes - previousRxTotal);
                    }
                    // The totals are written even for an entry that was just removed from the map.
                    // This only changes the object, not what gets returned.
                    appTrafficData.setTotTxBytes(currentTxBytes);
                    appTrafficData.setTotRxBytes(currentRxBytes);
                }
                //the package is no longer present, so we no longer track it.
                else{
                    iterator.remove();
                }
            }

            // packageIds may now have network-using apps that we're not currently
            // tracking via the measurement file. We need to add the header data for
            // these hitherto-unknown package ids.
            for (Map.Entry<Utf8, VAPackageInfo> entry : packageIds.entrySet()) {
    /* Add new packages information to the map */
                Utf8 packageRefId = entry.getKey();
                VAPackageInfo newPackage = entry.getValue();
                int uid = newPackage.getUid();
                VAAppDataUsage vaAppDataUsage = new VAAppDataUsage();
                vaAppDataUsage.setAppIdentifier(packageRefId);
                vaAppDataUsage.setAppVersion(newPackage.getVersionName());
                currentTxBytes = getTxBytes(uid);
                currentRxBytes = getRxBytes(uid);

                vaAppDataUsage.setTxBytes(currentTxBytes);
                vaAppDataUsage.setRxBytes(currentRxBytes);
                vaAppDataUsage.setTotTxBytes(currentTxBytes);
                vaAppDataUsage.setTotRxBytes(currentRxBytes);
                currentApps.put(packageRefId, vaAppDataUsage);
            }

            // The result is only returned, never saved here. The stored totals stay as they are
            // until resetDataUsage writes a new file.
            measurement.setDataTrafficApps(currentApps);
            return measurement;
        }
    }


    //saves our measurement to file
    private void saveMeasurement(VADataUsageMeasurement vaDataUsageMeasurement) throws IOException{
        synchronized (dataUsageStore) {
            dataUsageStore.write(dataFile, vaDataUsageMeasurement);
        }
    }

    //read our measurement from file
    public VADataUsageMeasurement readMeasurement() throws IOException{
        synchronized (dataUsageStore) {
            return dataUsageStore.read(dataFile);
        }
    }

    protected Set<Integer> getUidsWithStats() {
        /* Function that does the work to read files and gather all the user id that have data info */
        Set<Integer> uids;
        int uid;
        String[] fileList;
        File uidsDir;

        // A null return means no UIDs were found, which is different from an empty set. It happens
        // when the directory listing fails or when no package shows any traffic.
        uids = null;
        uidsDir = new File("/proc/uid_stat/");
        if (uidsDir.exists()) {
            fileList = uidsDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.matches("[0-9]+");
                }
            });
        } else {
            // When /proc/uid_stat is missing, candidates come only from the in-memory package map,
            // and only those with a positive counter count. Because of this, UID_NAMES entries are
            // never reached on that path.
            List<String> validUids = new ArrayList<String>();
            for (Entry<String, VAPackageInfo> item: this.packages.entrySet()) {
                uid = item.getValue().getUid();
                if(TrafficStats.getUidRxBytes(uid) > 0 || TrafficStats.getUidTxBytes(uid) > 0) {
                    validUids.add(Integer.toString(uid));
                }
            }

            if (validUids.size() > 0) {
                fileList = validUids.toArray(new String[0]);
            } else {
                fileList = null;
            }
        }

        if (fileList != null) {
            uids = new HashSet<Integer>();
            for (int index = 0; index < fileList.length; index++) {
                uid = Integer.parseInt(fileList[index]);
                // Only UIDs below 2000 and UIDs of 10000 or more are kept. UIDs from 2000 to 9999
                // are always skipped.
                if ((uid >= 0 && uid < Process.SHELL_UID) || uid >= Process.FIRST_APPLICATION_UID) {
                    uids.add(uid);
                }
            }
        }

        return uids;
    }

    protected synchronized HashMap<Utf8, VAPackageInfo> getPackagesByIdentifier() {
        Set<Integer> uids;
        HashMap<Utf8, VAPackageInfo> packageIds;

        /* Get the UIDs that have network data usage */
        uids = getUidsWithStats();
        packageIds = new HashMap<>();
        Utf8 packageIdUtf8;
        if (uids != null) {

            for (Entry<String, VAPackageInfo> entry: packages.entrySet()) {
                String packageName = entry.getKey();
                VAPackageInfo packageInfo = entry.getValue();
                //only packages whose uid has stats info
                if(uids.contains(Integer.valueOf(packageInfo.getUid()))){
                    packageIdUtf8 = toUtf8(packageName);
                    packageIds.put(packageIdUtf8, packageInfo);
                    //this uid is now accounted for
                    uids.remove(packageInfo.getUid());
                }
            }

            /* We now have package info and network data for packages we know about,
             * but we may have network data for UIDs we don't have package info for.
             * Check these UIDs also for data usage, since we might be missing data
             * usage stats for some packages. */
            for (Integer uid : uids) {
                // A remaining UID with no entry in UID_NAMES is dropped, so its traffic is not
                // reported.
                String uidName = UID_NAMES.get(uid);
                if (uidName != null) {
                    packageIds.put(toUtf8(uidName), new VAPackageInfo("unknown", uid));
                }
            }
        }

        return packageIds;
    }

    //resets saved data usage to it's current value
    public void resetDataUsage() throws IOException {
        synchronized (dataUsageStore) {
            /* Get a map of packages by identifier */
            HashMap<Utf8, VAPackageInfo> packageIds = getPackagesByIdentifier();

            VADataUsageMeasurement vaDataUsageMeasurement = MeasurementFactory.getInstance(context).createDataUsage();
            Map<CharSequence, VAAppDataUsage> vaAppsDataUsage = new HashMap<>();

            long txBytes;
            long rxBytes;

            // Loop through apps and build up our list of package traffic data
            for (Entry<Utf8, VAPackageInfo> entry: packageIds.entrySet()) {
                //this has to be a string
                String packageRefId = entry.getKey().toString();
                VAPackageInfo packageInfo = entry.getValue();
                VAAppDataUsage dataUsage = new VAAppDataUsage();
                dataUsage.setAppIdentifier(packageRefId);
                dataUsage.setAppVersion(packageInfo.getVersionName());
                int uid = packageInfo.getUid();
                txBytes = getTxBytes(uid);
                rxBytes = getRxBytes(uid);
                dataUsage.setTotTxBytes(txBytes);
                dataUsage.setTotRxBytes(rxBytes);
                dataUsage.setTxBytes(txBytes);
                dataUsage.setRxBytes(rxBytes);
                vaAppsDataUsage.put(packageRefId, dataUsage);
            }

            vaDataUsageMeasurement.setDataTrafficApps(vaAppsDataUsage);
            // The start time marks the new baseline. Every later delta is measured from the totals
            // saved here.
            vaDataUsageMeasurement.setMeasurementStartTime(System.currentTimeMillis());
            // The store appends to an existing file and reads back its first record: the old
            // baseline has to go, or it would stay in force.
            deleteDataFile();
            saveMeasurement(vaDataUsageMeasurement);
            return;
        }
    }

    public PackageInfo getPackageInfo(String packageName) throws NameNotFoundException {
        return packageManager.getPackageInfo(packageName, 0);
    }

    public String[] getPackagesForUid(int uid) {
        return packageManager.getPackagesForUid(uid);
    }

    private Utf8 toUtf8(String packageId) {
        return new Utf8(packageId);
    }

    protected long getTxBytes(int uid) {
        // Only on API 18 are the counters read from /proc/uid_stat tcp_snd. Every other level uses
        // TrafficStats.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return readUidStat("tcp_snd", uid );
        } else {
            return TrafficStats.getUidTxBytes(uid);
        }
    }

    protected long getRxBytes(int uid) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return readUidStat("tcp_rcv", uid);
        } else {
            return TrafficStats.getUidRxBytes(uid);
        }
    }

    private long readUidStat(String filename, int uid) {

        File uidStatFolder;
        File uidFile;
        FileReader fr;
        BufferedReader reader;
        String line;
        long statsValue;

        /* Initliazing values */
        statsValue = -1;
        uidStatFolder = new File("/proc/uid_stat/" + uid);
        if (uidStatFolder.exists()) {
            fr = null;
            reader = null;
            try {
                uidFile = new File(uidStatFolder, filename);
                if(uidFile.exists()) {
                    fr = new FileReader(uidFile);
                    reader = new BufferedReader(fr);
                    while ((line = reader.readLine()) != null) {
                        // A line that is not a number raises NumberFormatException. The catch
                        // below handles it, and the value read so far is kept.
                        statsValue = Long.valueOf(line);
                    }
                }
            }
            /* Catch any exception generated */
            catch (Exception e) {
                VALog.error("Failed to access file under " + uidStatFolder.getAbsolutePath(), e);
            }
            finally {
                try {
                    // The FileReader is closed before the BufferedReader that wraps it. A failure
                    // closing the first one skips closing the second.
                    if (fr != null) {
                        fr.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
                catch (IOException e) {
                    VALog.error("Failed to close FileReader or BufferedReader. ", e);
                }
            }
        }

        return statsValue;
    }
}
