/*
 * Static helpers used across the player: a sleep that ignores interrupts, network-type and
 * starting-bitrate lookups, byte and URL utilities, random strings, and AES block encryption and
 * cue decryption. Both cipher paths go through crypt, which returns null on failure instead of
 * throwing.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UtilityFunctions {

    private static final String TAG = "UtilityFunctions";
    /** The stream's 16-byte blocks are AES blocks; the caller pads to them. */
    private static final String CIPHER = "AES/ECB/NoPadding";
    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int DEFAULT_BITRATE = 1240000;
    /**
     * One generator shared by all getRandomString calls.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Sleeps; an interrupt ends the sleep early and is swallowed. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            AnvtLog.d(TAG, "sleep interrupted");
        }
    }

    /** The active network's type (ConnectivityManager.TYPE_*), or -1 when there is none. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give -1.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** The bitrate, in bits per second, that playback starts at. */
    public static int getInitialBitrate(Context context) {
        return DEFAULT_BITRATE;
    }

    /** The bytes as unsigned values. */
    public static int[] convertArray(byte[] data) {
        int[] ints = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: byte -1 (0xFF) becomes 255, not -1.
            ints[i] = data[i] & 0xFF;
        }
        return ints;
    }

    /** The URL up to and including the last '/' of its path; the query is dropped. */
    public static String getURLParent(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, url.lastIndexOf('/', end - 1) + 1);
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Encrypts whole 16-byte blocks with the key's bytes; null on failure. */
    public static byte[] encryptData(byte[] data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, key.getBytes(), data);
    }

    /**
     * Decrypts a stream cue: keyHex is the key in hex, data the Base64 cipher text (its padding
     * may be missing). Returns the text up to its last '}', or null on failure.
     */
    public static String decryptCue(String keyHex, String data) {
        try {
            // Two hex digits make one byte, and an odd trailing digit is ignored. A non-hex pair
            // throws NumberFormatException, which the catch below turns into null.
            byte[] key = new byte[keyHex.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
            }
            // crypt gives null when the key is not an AES length (16, 24 or 32 bytes) or when the
            // decoded length is not a multiple of 16, because NoPadding cannot finish a partial
            // block. Base64 that does not decode throws and also ends as null.
            byte[] plain = crypt(Cipher.DECRYPT_MODE, key, Base64.decode(data, Base64.DEFAULT));
            if (plain == null) {
                return null;
            }
            String text = new String(plain, "UTF-8");
            // Anything after the last '}' is dropped, such as filler bytes that complete the final
            // block; text with no '}' gives null.
            int end = text.lastIndexOf('}');
            return end < 0 ? null : text.substring(0, end + 1);
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to decode: " + e.getMessage());
            return null;
        }
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            // A new Cipher is made on every call, so calls on different threads share no cipher
            // state.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            AnvtLog.e(TAG, "Cipher failed: " + e.getMessage());
            return null;
        }
    }
}
