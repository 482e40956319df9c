/*
 * Round-trips text through XteaInputStream in two modes, encrypting with key fields read from the
 * stream by reflection, and checks ByteFlagHolder's flag bit.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StreamsTest {

    private static final String TEXT = "the quick brown fox";

    private static int field(Object o, String name) throws Exception {
        Field f = XteaInputStream.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null object reads a static field, as for DELTA.
        return ((Number) f.get(o)).intValue();
    }

    /** The inverse of XteaInputStream's cipher, with the key schedule it set up; iv null is ECB. */
    private static byte[] encrypt(XteaInputStream keys, byte[] plain, byte[] iv) throws Exception {
        int a = field(keys, "keyA"), b = field(keys, "keyB"), c = field(keys, "keyC"), d = field(keys, "keyD");
        int rounds = field(keys, "rounds"), delta = field(null, "DELTA");
        // Padding is always 1 to 8 bytes, each holding its count: the 19-byte TEXT gets 5 bytes of
        // 5, making three blocks.
        int pad = 8 - plain.length % 8;
        byte[] out = new byte[plain.length + pad];
        System.arraycopy(plain, 0, out, 0, plain.length);
        for (int i = plain.length; i < out.length; i++) out[i] = (byte) pad;
        byte[] prev = iv;
        for (int off = 0; off < out.length; off += 8) {
            if (prev != null) for (int i = 0; i < 8; i++) out[off + i] ^= prev[i];
            int v0 = 0, v1 = 0;
            for (int i = 0; i < 4; i++) {
                v0 = v0 << 8 | out[off + i] & 0xFF;
                v1 = v1 << 8 | out[off + 4 + i] & 0xFF;
            }
            for (int i = rounds - 1; i >= 0; i--) {
                // Addition binds tighter than xor, so this is (sum + v1) ^ ((v1 << 4) + a) ^ ((v1
                // >>> 5) + b), with sum running from delta up to delta * rounds.
                v0 += delta * (rounds - i) + v1 ^ (v1 << 4) + a ^ (v1 >>> 5) + b;
                v1 += delta * (rounds - i) + v0 ^ (v0 << 4) + d ^ (v0 >>> 5) + c;
            }
            for (int i = 0; i < 4; i++) {
                out[off + i] = (byte) (v0 >>> (24 - 8 * i));
                out[off + 4 + i] = (byte) (v1 >>> (24 - 8 * i));
            }
            // In CBC the next block is xored with this ciphertext block; in ECB prev stays null.
            if (prev != null) prev = java.util.Arrays.copyOfRange(out, off, off + 8);
        }
        return out;
    }

    /** Encrypts TEXT with the key schedule a stream set up, then reads it back through a stream. */
    private static String roundTrip(int key, byte[] iv, int mode) throws Exception {
        int[] xteaKey = { 0x01234567, 0x89abcdef };
        XteaInputStream keys = new XteaInputStream(new ByteArrayInputStream(new byte[0]), xteaKey, key, iv, 8, mode);
        byte[] cipher = encrypt(keys, TEXT.getBytes(StandardCharsets.UTF_8), mode == 3 ? iv : null);
        InputStream in = new XteaInputStream(new ByteArrayInputStream(cipher), xteaKey, key, iv, 8, mode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[5];
        // Five-byte reads cross the 8-byte block boundaries, and equality with TEXT needs the
        // padding dropped.
        for (int n; (n = in.read(buf, 0, buf.length)) != -1;) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    @Test
    public void xteaDecryptsInEcbMode() throws Exception {
        assertEquals(TEXT, roundTrip(0x5eed, null, 1));
    }

    @Test
    public void xteaDecryptsInCbcMode() throws Exception {
        assertEquals(TEXT, roundTrip(0, "8 bytes!".getBytes(StandardCharsets.UTF_8), 3));
    }

    @Test
    public void byteFlagHolderReadsBit504() throws Exception {
        byte[] flags = new byte[64];
        // Bit 504 is 63 * 8, the lowest bit of the last byte; 0xFE sets every other bit there, so
        // only that bit counts.
        flags[63] = 0x01;
        assertTrue(new ByteFlagHolder(flags).getEnabled());
        flags[63] = (byte) 0xFE;
        assertFalse(new ByteFlagHolder(flags).getEnabled());
        try {
            new ByteFlagHolder(new byte[63]);
            fail();
        } catch (IOException expected) {
        }
    }
}
