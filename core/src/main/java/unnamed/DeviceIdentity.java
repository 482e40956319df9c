package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvotia.core.VALog;
import com.welvotia.core.android.SuspiciousPanelistException;
import com.welvotia.core.android.UnknownException;
import com.welvotia.core.android.exceptions.PermissionDeniedException;
import com.welvotia.core.android.utils.AndroidUtils;
import com.welvotia.core.panelist.VADevice;
import com.welvotia.core.panelist.VADeviceProperties;
import com.welvotia.core.panelist.VAHomeCarrier;
import com.welvotia.core.panelist.VAOperatingSystem;
import com.welvotia.core.panelist.VAPanelistSearchedDevice;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class DeviceIdentity {
    private static long stringSeed;
    // Control-flow counters; on some values the branches they select deliberately fail.
    private static int flowState;
    private static int flowMirror;

    static {
        stringSeed = -5210344763920022479L;
        flowState = 0;
        flowMirror = 1;
    }

    public static String getUniqueDeviceId(Context context)
            throws SuspiciousPanelistException, UnknownException, IOException,
            PermissionDeniedException {
        String storedId = getStoredId(context);
        VALog.debug("UDID from factory is " + storedId);
        String key = CryptoUtils.deriveKey(
                decryptString("").intern(),
                decryptString("").intern());
        String encryptedUdid = null;
        File dataDir = AndroidUtils.getExternalDataDir();
        boolean useFallbackStorage = dataDir == null;
        switch (useFallbackStorage ? 1 : 0) {
        case 0:
            break;
        default:
            flowMirror = (flowState + 11) % 128;
            if ((flowState + 11) % 2 == 0) {
                dataDir = context.getFilesDir();
                ((Object) null).hashCode();
                break;
            }
            dataDir = context.getFilesDir();
            break;
        }
        File idFile = new File(dataDir, ".ids");
        if (!idFile.exists()) {
            try {
                encryptedUdid = CryptoUtils.encrypt(storedId, key);
                IoUtils.writeBytes(encryptedUdid.getBytes("UTF-8"),
                        idFile);
            } catch (IOException e) {
                VALog.error("Failed to persist unique device id!", e);
                throw new UnknownException();
            } catch (GeneralSecurityException e2) {
                VALog.error("Failed to encrypt unique device id!", e2);
                throw new UnknownException();
            }
        } else {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            try {
                encryptedUdid = IoUtils.readFileString(idFile);
                String s = CryptoUtils.decrypt(encryptedUdid, key);
                VALog.debug("decrypted unique device id is " + s);
                if (!storedId.equals(s)) {
                    throw new SuspiciousPanelistException(
                            "Panelist with unique device id " + s
                                    + " has been modified to " + storedId
                                    + " on device with manufacturer: "
                                    + manufacturer + " and model: " + model);
                }
            } catch (IOException e3) {
                VALog.error("Failed to read persisted unique device id!", e3);
                throw new UnknownException();
            } catch (GeneralSecurityException e4) {
                throw new SuspiciousPanelistException(
                        "Panelist with unique device id " + storedId
                                + " is tampering with the "
                                + "persisted unique device id " + " on device with manufacturer: "
                                + manufacturer + " and model: " + model);
            }
            flowMirror = (flowState + 53) % 128;
            if ((flowState + 53) % 2 != 0) {
            }
        }
        String uid = decryptString("").intern() + encryptedUdid;
        flowState = (flowMirror + 83) % 128;
        if ((flowMirror + 83) % 2 != 0) {
        }
        return uid;
    }

    public static String getStoredId(Context context)
            throws IOException, PermissionDeniedException {
        if (!PermissionUtils.hasPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            throw new PermissionDeniedException("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        String persistedId = null;
        File dataDir = AndroidUtils.getExternalDataDir();
        File idFile = new File(dataDir, ".did");
        boolean useFallbackStorage = dataDir == null;
        switch (useFallbackStorage ? 1 : 0) {
        case 1:
            break;
        default:
            if (idFile.length() > 0) {
                String encryptedId = null;
                GeneralSecurityException decryptError = null;
                flowMirror = (flowState + 111) % 128;
                if ((flowState + 111) % 2 == 0) {
                    try {
                        encryptedId = IoUtils.readFileString(idFile);
                        persistedId = CryptoUtils.decrypt(encryptedId,
                                CryptoUtils.deriveKey(
                                        decryptString("").intern(),
                                        decryptString("").intern()));
                    } catch (GeneralSecurityException e) {
                        decryptError = e;
                    }
                    if (decryptError == null) {
                        int i = 48 / 0;
                    }
                } else {
                    try {
                        encryptedId = IoUtils.readFileString(idFile);
                        persistedId = CryptoUtils.decrypt(
                                encryptedId,
                                CryptoUtils.deriveKey(
                                        decryptString("").intern(),
                                        decryptString("").intern()));
                    } catch (GeneralSecurityException e) {
                        decryptError = e;
                    }
                }
                if (decryptError != null) {
                    VALog.error("Failed to decrypt unique device id.",
                            decryptError);
                    break;
                }
                flowMirror = (flowState + 41) % 128;
                if ((flowState + 41) % 2 == 0) {
                }
            }
            break;
        }
        if (persistedId == null) {
            persistedId = resolveId(context);
        }
        if (persistedId != null) {
            switch (useFallbackStorage ? 1 : 0) {
            case 0:
                persistId(persistedId, idFile);
                break;
            default:
                break;
            }
        }
        return persistedId;
    }

    private static String resolveId(Context context)
            throws PermissionDeniedException {
        flowState = (flowMirror + 79) % 128;
        if ((flowMirror + 79) % 2 != 0) {
        }
        String uniqueDeviceId = searchBackendId(context);
        switch (uniqueDeviceId == null ? '`' : 'X') {
        case '`':
            flowMirror = (flowState + 63) % 128;
            if ((flowState + 63) % 2 == 0) {
                uniqueDeviceId = readSystemId(context);
                int length = ((Object[]) null).length;
                break;
            }
            uniqueDeviceId = readSystemId(context);
            break;
        default:
            break;
        }
        return uniqueDeviceId;
    }

    private static void persistId(String uniqueDeviceId, File idFile)
            throws IOException {
        flowState = (flowMirror + 17) % 128;
        if ((flowMirror + 17) % 2 != 0) {
        }
        try {
            String encryptedId = CryptoUtils.encrypt(uniqueDeviceId,
                    CryptoUtils.deriveKey(decryptString("").intern(),
                            decryptString("").intern()));
            IoUtils.writeBytes(encryptedId.getBytes("UTF-8"),
                    idFile);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to encrypt unique device id.");
        }
        flowMirror = (flowState + 35) % 128;
        if ((flowState + 35) % 2 == 0) {
        }
    }

    private static String searchBackendId(Context context) {
        try {
            ContextWrapperBase contextWrapper = (ContextWrapperBase) context;
            Object instance;
            String uniqueDeviceId;
            try {
                instance = ((Class) ByteBlockLoader.invokeWithChar(
                        1, 0, '\u2db1')).getDeclaredConstructor(
                        ContextWrapperBase.class).newInstance(contextWrapper);
                uniqueDeviceId = null;
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            lookup: {
                try {
                    VALog.info("Searching for a unique id from the backend");
                    VAPanelistSearchedDevice response;
                    try {
                        response = (VAPanelistSearchedDevice) ((Class) ByteBlockLoader
                                .invokeWithChar(
                                1, 0, '\u2db1')).getMethod("",
                                null).invoke(
                                instance,
                                null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    if (response == null) {
                        VALog.error("Failed to find unique device id");
                        uniqueDeviceId = null;
                        break lookup;
                    }
                    uniqueDeviceId = response.getUniqueDeviceId();
                    VALog.verbose("Found unique device id " + uniqueDeviceId
                            + " from backend.");
                    VALog.info("Found unique device id from backend.");
                } catch (IOException e) {
                    VALog.error("Failed to find unique device id", e);
                    return uniqueDeviceId;
                }
                flowState = (flowMirror + 79) % 128;
                if ((flowMirror + 79) % 2 != 0) {
                }
            }
            flowState = (flowMirror + 17) % 128;
            if ((flowMirror + 17) % 2 != 0) {
            }
            return uniqueDeviceId;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @SuppressLint("HardwareIds")
    private static String readSystemId(Context context)
            throws PermissionDeniedException {
        flowState = (flowMirror + 63) % 128;
        boolean hasPermission = PermissionUtils
                .hasPermission(context, "android.permission.READ_PHONE_STATE");
        if ((flowMirror + 63) % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        if (hasPermission) {
        } else {
            throw new PermissionDeniedException("android.permission.READ_PHONE_STATE");
        }
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String systemId = tm.getDeviceId();
        switch (systemId != null ? 1 : 0) {
        case 0:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager manager = (WifiManager) context
                        .getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                systemId = manager.getConnectionInfo().getMacAddress();
            } else {
                systemId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            VALog.verbose("Found unique device id " + systemId
                    + " from system.");
            VALog.verbose("Found unique device id from system.");
            flowMirror = (flowState + 125) % 128;
            switch ((flowState + 125) % 2 != 0 ? 'J' : '`') {
            default:
                int length = ((Object[]) null).length;
                break;
            case 'J':
                break;
            }
            break;
        default:
            break;
        }
        return systemId;
    }

    public static String extractBackendId(ContextWrapperBase contextWrapper) {
        flowState = (flowMirror + 55) % 128;
        switch ((flowMirror + 55) % 2 != 0 ? 'P' : 'a') {
        case 'P': {
            boolean isPushService = contextWrapper instanceof FcmPushService;
            int i = 60 / 0;
            if (!isPushService) {
                return null;
            }
            break;
        }
        default:
            if (!(contextWrapper instanceof FcmPushService)) {
                return null;
            }
            break;
        }
        flowMirror = (flowState + 13) % 128;
        switch ((flowState + 13) % 2 == 0 ? '/' : 15) {
        case 15:
            return ((FcmPushService) contextWrapper)
                    .getAdvertisingId();
        default:
            String chk = ((FcmPushService) contextWrapper)
                    .getAdvertisingId();
            int i = 89 / 0;
            return chk;
        }
    }

    public static String getDeviceType(Context context) {
        boolean isLarge = false;
        boolean hasCellInfo;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            flowMirror = (flowState + 95) % 128;
            hasCellInfo = telephonyManager
                    .isVoiceCapable();
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            flowMirror = (flowState + 3) % 128;
            hasCellInfo = true;
        } else {
            flowMirror = (flowState + 87) % 128;
            hasCellInfo = false;
        }
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            flowMirror = (flowState + 97) % 128;
            flowState = (flowMirror + 125) % 128;
            isLarge = true;
        }
        VALog.debug("Screen size value "
                + (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        VALog.debug("Has cell info " + hasCellInfo);
        if (!isLarge) {
            flowMirror = (flowState + 77) % 128;
            if (hasCellInfo) {
                return "Smartphone";
            }
        }
        return "Tablet";
    }

    public static VADeviceProperties getDeviceProperties(Context context) {
        VADeviceProperties deviceProperties = new VADeviceProperties();
        VAHomeCarrier carrier = null;
        VAOperatingSystem operatingSystem = null;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getSimOperator();

        switch (networkOperator == null ? '\u0001' : '\u0000') {
        case '\u0001':
            break;
        default:
            boolean hasCodes;
            flowMirror = (flowState + 45) % 128;
            if ((flowState + 45) % 2 == 0) {
                hasCodes = networkOperator.length() >= 2;
            } else {
                hasCodes = networkOperator.length() >= 5;
            }
            if (hasCodes) {
                carrier = new VAHomeCarrier();
                carrier.setMcc(networkOperator.substring(0, 3));
                carrier.setMnc(networkOperator.substring(3));
                deviceProperties.setHomeCarrier(carrier);
                flowMirror = (flowState + 51) % 128;
            }
            break;
        }
        operatingSystem = new VAOperatingSystem();
        operatingSystem.setOsName("Android");
        operatingSystem.setOsVersion(Build.VERSION.RELEASE);
        deviceProperties.setOperatingSystem(operatingSystem);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        VADevice device = new VADevice();
        device.setManufacturer(manufacturer);
        device.setModel(model);
        deviceProperties.setDevice(device);

        return deviceProperties;
    }

    private static String decryptString(String str) {
        char[] chars = null;
        if (str != null) {
            flowMirror = (flowState + 63) % 128;
            chars = str.toCharArray();
            if ((flowState + 63) % 2 == 0) {
                int i = 51 / 0;
            }
        }
        char[] decoded = CharCodec.decode(stringSeed, chars);
        flowState = (flowMirror + 73) % 128;
        int i = 4;
        while (i < decoded.length) {
            flowState = (flowMirror + 87) % 128;
            if ((flowMirror + 87) % 2 != 0) {
                int parity = i % 2;
                decoded[i] = (char) (decoded[i] & decoded[i + 4] ^ parity % stringSeed);
                i += 43;
                continue;
            }
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * stringSeed);
            i++;
        }
        return new String(decoded, 4, decoded.length - 4);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
