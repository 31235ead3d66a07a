/*
 * Static helpers that name the signature algorithm and cipher transformation strings and wrap
 * Android's Base64 with the DEFAULT flag. A null input gives null, and a failed encode or decode
 * is logged and also yields null.
 */
package com.jalvilix.androidsdk.data.adobepass.crypto;

import android.util.Base64;
import android.util.Log;

/**
 * Collection of encryption/decryption methods
 *
 */
public class CryptoHelper {
    private static final String TAG = "CryptoHelper";

    public static String getSignatureAlgorithm() {
        return "SHA256WithRSA";
    }

    public static String getCipherTransformation() {
        return "AES/CBC/PKCS5Padding";
    }

    public static String encodeBase64(byte[] data) {
        String encodedData = null;
        if (data != null) {
            try {
                // DEFAULT output carries line breaks and a trailing newline, which decodeBase64
                // accepts.
                encodedData = new String(Base64.encode(data, Base64.DEFAULT));
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        return encodedData;
    }

    public static byte[] decodeBase64(String data) {
        byte[] decodedData = null;
        if (data != null) {
            try {
                decodedData = Base64.decode(data.getBytes(), Base64.DEFAULT);
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        return decodedData;
    }
}
