package unnamed;

/**
 * Belongs to the code's string hiding. It decodes nothing: it hands back the characters it is
 * given behind four empty leading characters, which the caller skips.
 */
public class CharCodec {

    public static char[] decode(long seed, char[] chars) {
        // The seed is unused. A null array yields four zero characters.
        int length = chars == null ? 0 : chars.length;
        char[] out = new char[4 + length];
        if (length > 0) {
            System.arraycopy(chars, 0, out, 4, length);
        }
        return out;
    }
}
