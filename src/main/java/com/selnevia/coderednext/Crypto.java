/*
 * Encrypts and decrypts strings with a key string; LoginActivity encrypts the stored credentials
 * with it, and decrypting with the same key string returns them. encrypt and decrypt both derive
 * the key through secretKey, so the same key string always gives the same AES key. decrypt
 * reverses exactly the layout that encrypt writes.
 */
package com.selnevia.coderednext;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a 256-bit key taken from the SHA-256 of the key string. The
 * encrypted text is Base64 of a random 16-byte IV followed by the cipher text.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(String key, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call makes two encryptions of the same text differ; decrypt
            // reads the IV back from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text pads to one 16-byte block, so out is 32 bytes and encodes to
            // 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the text unchanged when it cannot be decrypted with this key (not Base64, too short,
     * wrong key or padding).
     */
    public static String decrypt(String key, String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
            // Decrypts only the bytes after the IV; an input shorter than 16 bytes already fails
            // in IvParameterSpec and the text comes back unchanged.
            byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (CodeNext.DEVELOPER_MODE) e.printStackTrace();
            return text;
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so a key string of any length becomes a 256-bit AES key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
