/*
 * Decrypts an underlying stream in 8-byte blocks with an XTEA-style cipher and hands the plaintext
 * out one byte at a time. The constructor clamps the round count, sets up the key words and reads
 * one byte ahead. Each read pulls bytes from the current decrypted block, and fillBlock deciphers
 * the next block once the current one is used up. The look-ahead byte tells fillBlock when it
 * holds the final block, so the padding count in its last byte can be stripped.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class XteaInputStream extends FilterInputStream {
    /**
     * The product is about 40503, which does not fit in a short, so the narrowing cast wraps it to
     * a negative value.
     */
    private static final short DELTA = (short) ((Math.sqrt(5) - 1)
            * Math.pow(2, 15));
    private int[] block = new int[8];
    private int[] iv = new int[8];
    private int[] savedIv = new int[8];
    private int blockPos = 8;
    private int nextByte;
    private int mode;
    private int keyA, keyB, keyC, keyD;
    private int rounds;

    public XteaInputStream(InputStream ins, int[] xteaKey, int key,
            byte[] xteaIv, int rounds, int mode) throws IOException {
        super(ins);
        // Rounds are clamped to 5..16, so 3 becomes 5 and 20 becomes 16.
        this.rounds = Math.min(Math.max(rounds, 5), 16);
        this.mode = mode;
        // mode 3 chains each block with the previous ciphertext (CBC)
        if (mode == 3) {
            this.iv = toIntArray(xteaIv);
        }
        setKey(((long) xteaKey[0] & 0xFFFFFFFFL) << 32
                | ((long) xteaKey[1] & 0xFFFFFFFFL), key);
        // This look-ahead byte becomes the first byte of the first block and signals whether that
        // block is the last.
        nextByte = in.read();
    }

    @Override
    public int read() throws IOException {
        fillBlock();
        // After end of stream the block is all -1 and blockPos is reset to 0, so every later call
        // returns -1.
        return block[blockPos++];
    }

    @Override
    public int read(byte[] buffer, int offset, int maxCount)
            throws IOException {
        if (maxCount == 0) {
            return 0;
        }

        int count = 0;
        int i = read();
        // -1 is returned only when no byte at all could be read; a short read returns the partial
        // count.
        if (i == -1) {
            return -1;
        }
        buffer[offset] = (byte) i;
        count++;

        while (count < maxCount) {
            i = read();
            if (i == -1) {
                return count;
            }
            buffer[offset + count] = (byte) i;
            count++;
        }
        return count;
    }

    @Override
    public long skip(long skip) throws IOException {
        long count = 0;

        while (count < skip) {
            if (read() == -1) {
                break;
            }
            count++;
        }
        return count;
    }

    @Override
    public int available() throws IOException {
        // Counts only the entries left in the current block, not bytes still in the wrapped
        // stream.
        return 8 - blockPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void setKey(long xteaKey, int key) {
        // A zero key derives all four words from the 64-bit key alone.
        if (key == 0) {
            setKeyFromSeed(xteaKey);
            return;
        }
        keyA = (int) xteaKey;
        keyB = (int) xteaKey * key;
        keyD = ((int) xteaKey) ^ key;
        keyC = (int) (xteaKey >> 32);
    }

    private void setKeyFromSeed(long xteaKey) {
        keyA = (int) xteaKey;
        keyB = (int) ((xteaKey >> 3) * DELTA >> 32);
        keyD = (int) (xteaKey >> 32);
        keyC = (int) ((xteaKey >> 3) + DELTA);
    }

    private void decipherBlock() {
        if (mode == 3) {
            // The ciphertext is saved before deciphering overwrites the block, because it becomes
            // the IV for the next block.
            System.arraycopy(block, 0, savedIv, 0, block.length);
        }

        int v0 = ((block[0] << 24) & 0xFF000000)
                + ((block[1] << 16) & 0x00FF0000)
                + ((block[2] << 8) & 0x0000FF00) + (block[3] & 0x000000FF);

        int v1 = ((block[4] << 24) & 0xFF000000)
                + ((block[5] << 16) & 0x00FF0000)
                + ((block[6] << 8) & 0x0000FF00);
        v1 += block[7] & 0x000000FF;

        for (int i = 0; i < rounds; i++) {
            // Rounds run in reverse, with a round constant of DELTA times (rounds - i).
            v1 -= DELTA * (rounds - i) + v0 ^ (v0 << 4) + keyD
                    ^ (v0 >>> 5) + keyC;
            v0 -= DELTA * (rounds - i) + v1 ^ (v1 << 4) + keyA
                    ^ (v1 >>> 5) + keyB;
        }

        block[0] = v0 >>> 24;
        block[1] = v0 >> 16 & 0xFF;
        block[2] = v0 >> 8 & 0xFF;
        block[3] = v0 & 0xFF;

        block[4] = v1 >>> 24;
        block[5] = v1 >> 16 & 0xFF;
        block[6] = v1 >> 8 & 0xFF;
        block[7] = v1 & 0xFF;

        if (mode == 3) {
            xorWithIv();
            // Only after the XOR may the saved ciphertext replace the IV, or this block would be
            // XORed with its own ciphertext.
            System.arraycopy(savedIv, 0, iv, 0, savedIv.length);
        }
    }

    private void xorWithIv() {
        for (int i = 0; i < 8; i++) {
            block[i] = (block[i] ^ iv[i]) & 0xFF;
        }
    }

    private int[] toIntArray(byte[] data) {
        int[] integers = new int[data.length];
        for (int i = 0; i < integers.length; i++) {
            // Masking undoes sign extension, so (byte) 0xF0 gives 240 rather than -16.
            integers[i] = data[i] & 0xFF;
        }
        return integers;
    }

    private void fillBlock() throws IOException {
        if (blockPos != 8) {
            return;
        }
        if (nextByte == -1) {
            Arrays.fill(block, -1);
            blockPos = 0;
            return;
        }

        block[0] = nextByte;
        for (int i = 1; i < 8; i++) {
            block[i] = in.read();
        }
        decipherBlock();
        nextByte = in.read();

        if (nextByte == -1) {
            // The last plaintext byte holds the pad count, so 3 turns entries 5 to 7 into -1 and
            // leaves 5 readable bytes.
            int numPadding = 8 - block[7];
            Arrays.fill(block, numPadding, 8, -1);
        }
        blockPos = 0;
    }

}
