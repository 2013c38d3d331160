/*
 * Hashes text to a 32-character lowercase hex MD5 string; the tests use it to derive the cache
 * file name of a downloaded image URL.
 */
package com.melsavex.share.common;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * The lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String compute(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0–255, so -1 prints as "ff" rather
                // than a sign-extended value, and %02x pads 0x0a to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide MD5, so this wraps a checked exception that
            // should not occur.
            throw new RuntimeException(e);
        }
    }
}
