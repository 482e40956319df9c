package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads single bits of packed flag data. Bit n is bit (n % 8), counted from the least significant,
 * of byte n / 8.
 */
public class ByteFlags {

    public static boolean isSet(byte[] flagData, int bit) throws IOException {
        if (flagData.length <= bit / 8) {
            throw new EOFException("Flag data of " + flagData.length + " bytes has no bit " + bit);
        }
        // Bit 10 is bit 2 of byte 1, mask 0x04. A 1-byte array throws EOFException instead.
        return (flagData[bit / 8] & (1 << (bit % 8))) != 0;
    }
}
