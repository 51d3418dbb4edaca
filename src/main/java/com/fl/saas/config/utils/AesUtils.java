/*
 * Encrypts text to Base64 and decrypts it back with one fixed AES key, building a fresh Cipher for
 * each call.
 */
package com.fl.saas.config.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the key that the ad server shares, Base64 without line breaks
 */
public class AesUtils {

    /**
     * These bytes must match the server's copy, or every answer fails to decrypt.
     */
    private static final byte[] KEY = "fl.saas.sdk.key!".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String data) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Failure is rethrown unchecked, unlike decrypt, which returns null instead.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null when data is not encrypted with the key
     */
    public static String decrypt(String data) {
        try {
            // Bad Base64, a length that is not a multiple of the 16-byte AES block, or bad padding
            // all give null.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
