package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts, such as the stored device id, with AES-GCM under a key derived by
 * PBKDF2. A text that was changed after encryption fails to decrypt with a
 * GeneralSecurityException.
 */
public class CryptoUtils {
    /**
     * Changing the iteration count, key length or PRF changes every derived key, so stored texts
     * no longer decrypt.
     */
    private static final int ITERATIONS = 10000;
    /**
     * GCM's standard 12-byte IV. It is fresh for every call, because reusing an IV under one key
     * breaks GCM.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Derives a 256-bit AES key from the password and salt, Base64-encoded. Either may be empty:
     * the salt is hashed first, since PBKDF2 takes no empty salt.
     */
    public static String deriveKey(String password, String salt) {
        try {
            byte[] saltBytes = MessageDigest.getInstance("SHA-256")
                    .digest(salt.getBytes(StandardCharsets.UTF_8));
            // 256 bits gives a 32-byte key, which is 44 Base64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked, so deriveKey declares no checked exception.
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }

    /** Returns Base64 of a random IV followed by the ciphertext and its tag. */
    public static String encrypt(String plainText, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv)
                .doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Layout is IV, then ciphertext, then 16-byte tag. A 5-byte text gives 12+5+16 = 33 bytes,
        // which is 44 Base64 characters.
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(cipherText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted text", e);
        }
        // 28 bytes is the output for an empty text, so anything shorter cannot be valid.
        if (in.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted text too short");
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(in, 0, iv, 0, IV_LENGTH);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv)
                .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key must decode to 16, 24 or 32 bytes, otherwise InvalidKeyException is thrown.
        // deriveKey yields 32.
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
