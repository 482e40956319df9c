/*
 * Tests DeviceIdentity under Robolectric with external storage mounted and writable. It covers the
 * device type and properties reported, and the device id kept encrypted in a .did file on external
 * storage. Each test first stores an encrypted id. getUniqueDeviceId returns that encrypted text,
 * and throws SuspiciousPanelistException when the .did file or the .ids file has been changed.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.welvotia.core.android.SuspiciousPanelistException;
import com.welvotia.core.android.utils.AndroidUtils;

import java.io.File;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // The code's key material reads as empty strings (see CharCodec).
    private final String key = CryptoUtils.deriveKey("", "");
    private File did;

    @Before
    public void setUp() throws Exception {
        // The id files live on external storage, so storage is set mounted and writable before the
        // first id is stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        did = new File(AndroidUtils.getExternalDataDir(), ".did");
        storeId("device-1");
    }

    private void storeId(String id) throws Exception {
        // The id is encrypted before it is written, in the form DeviceIdentity reads from the
        // file.
        IoUtils.writeBytes(CryptoUtils.encrypt(id, key).getBytes("UTF-8"), did);
    }

    @Test
    public void describesTheDeviceAndKeepsItsIdEncrypted() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The five-digit operator code appears in the properties JSON split into a three-digit mcc
        // and a two-digit mnc.
        shadowOf(tm).setSimOperator("26201");
        // A voice-capable device is expected to be reported as a Smartphone.
        shadowOf(tm).setVoiceCapable(true);
        assertEquals("Smartphone", DeviceIdentity.getDeviceType(app));
        String json = new ObjectMapper().writeValueAsString(DeviceIdentity.getDeviceProperties(app));
        assertTrue(json, json.contains("\"home_carrier\":{\"mcc\":\"262\",\"mnc\":\"01\"}"));
        assertTrue(json, json.contains("\"os_name\":\"Android\""));
        assertTrue(json, json.contains("\"model\":\"robolectric\""));

        String uid = DeviceIdentity.getUniqueDeviceId(app);
        // The returned id is the encrypted text, which decrypts to the stored id, and a second
        // call returns the same text.
        assertEquals("device-1", CryptoUtils.decrypt(uid, key));
        assertEquals(uid, DeviceIdentity.getUniqueDeviceId(app));
    }

    @Test
    public void aChangedIdFileIsSuspicious() throws Exception {
        // The first call records the id, so a later call that finds a different id in .did throws.
        DeviceIdentity.getUniqueDeviceId(app);
        storeId("device-2");
        try {
            DeviceIdentity.getUniqueDeviceId(app);
            fail("changed id");
        } catch (SuspiciousPanelistException expected) {
        }

        // With the first id restored, the next failure can come only from the changed .ids file.
        storeId("device-1");
        File ids = new File(AndroidUtils.getExternalDataDir(), ".ids");
        char[] text = IoUtils.readFileString(ids).toCharArray();
        // Swapping one character for a different one changes the file's content but not its
        // length.
        text[20] = text[20] == 'A' ? 'B' : 'A';
        IoUtils.writeBytes(new String(text).getBytes("UTF-8"), ids);
        try {
            DeviceIdentity.getUniqueDeviceId(app);
            fail("tampered id file");
        } catch (SuspiciousPanelistException expected) {
            assertTrue(expected.getMessage().contains("tampering"));
        }
    }
}
