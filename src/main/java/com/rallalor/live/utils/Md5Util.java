/*
 * Produces the lowercase, 32-character hex MD5 of a string's default-charset bytes. It returns ""
 * for null input or when MD5 is unavailable.
 */
package com.rallalor.live.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public String md5(String s) {
        if (s == null) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.getBytes().length);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String toHex(byte[] buf) {
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789abcdef";
        // Masking after the shift removes sign extension: byte -1 (0xFF) shifts to -1, masks to
        // 15, and yields "ff".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
