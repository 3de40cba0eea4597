/*
 * encrypt and toBase64 are called in turn: encrypt returns the raw cipher bytes, and toBase64
 * renders them as a single line with no breaks.
 */
package com.rallalor.live.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crash report's encoding: AES with a 16-character key, then Base64.
 */
public class CipherUtil {
    public static byte[] encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // A 16-character ASCII key gives 16 bytes and AES-128. A length AES rejects, like
            // every other failure here, makes encrypt return null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
