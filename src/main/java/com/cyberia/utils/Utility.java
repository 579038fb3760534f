/*
 * Static helpers for the SDK: the device's Android id, MD5 and Base64 encodings of UTF-8 strings,
 * and an email format check.
 */
package com.cyberia.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5encode(String str) {
        try {
            StringBuilder hex = new StringBuilder();
            // %02x gives two hex digits per byte, with leading zeros and no sign, so byte -1 gives
            // ff and byte 10 gives 0a. The 16-byte digest therefore always becomes 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String b64encode(String str) {
        // NO_WRAP leaves out line breaks, so even long input encodes to one line.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static boolean checkEmailFormat(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
