/*
 * Signs strings and decrypts RSA ciphertext with the private key supplied by the IKeyInfo given at
 * construction. sign feeds the string's bytes to CryptoHelper's signature algorithm and returns
 * the signature as Base64. decrypt takes Base64 text, decrypts it with RSA PKCS#1 padding and
 * returns the plaintext decoded as UTF-8. A failure in either method is logged and rethrown as
 * AccessEnablerException.
 */
package com.jalvilix.androidsdk.data.adobepass.crypto;

import android.util.Base64;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.AccessEnablerException;

import java.security.Signature;

import javax.crypto.Cipher;

/**
 * A class for signing and decrypting data with a private key
 *
 */
public class SignatureGenerator {
    private static final String TAG = "SignatureGenerator";

    protected IKeyInfo keyInfo = null;

    public SignatureGenerator(IKeyInfo info) {
        keyInfo = info;
    }

    /**
     * Returns a new array holding A's bytes followed by B's; decrypt uses it to append each
     * decrypted block to the output so far.
     */
    private byte[] concat(byte[] A, byte[] B) {
        byte[] C= new byte[A.length + B.length];
        System.arraycopy(A, 0, C, 0, A.length);
        System.arraycopy(B, 0, C, A.length, B.length);

        return C;
    }

    public String sign(String data) {
        String encodedSignature = null;

        try {
            Signature signature = Signature.getInstance(CryptoHelper.getSignatureAlgorithm());
            signature.initSign(keyInfo.getPrivateKey());
            signature.update(data.getBytes());

            byte[] signatureBytes = signature.sign();

            encodedSignature = CryptoHelper.encodeBase64(signatureBytes);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.toString());
            throw new AccessEnablerException();
        }

        return encodedSignature;
    }

    public String decrypt(String data) {
        String output = null;

        try {
            byte[] inputBytes = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyInfo.getPrivateKey());

            byte[] outputBytes;
            // Longer input is split into 256-byte slices, each decrypted by its own doFinal.
            // Example: 600 bytes flushes slices at i=256 and i=512, and the loop then ends with an
            // 88-byte slice that is decrypted after it.
            if (inputBytes.length > 256) {
                // decrypt in blocks of 256 bytes
                byte[] current, previous;
                previous = new byte[0];
                current = new byte[256];
                for (int i = 0; i < inputBytes.length; i++) {
                    if (i > 0 && i % 256 == 0) {
                        outputBytes = concat(previous, cipher.doFinal(current));
                        previous = outputBytes;

                        // The next slice is 256 bytes or the remainder, so the final buffer is
                        // sized exactly to the bytes left.
                        int size = (i + 256) > inputBytes.length ? inputBytes.length - i : 256;
                        current = new byte[size];
                    }

                    current[i % 256] = inputBytes[i];
                }

                outputBytes = cipher.doFinal(current);
                outputBytes = concat(previous, outputBytes);
            }
            else {
                outputBytes = cipher.doFinal(inputBytes);
            }

            output = new String(outputBytes, "UTF-8");
        }
        catch (Exception ex) {
            Log.e(TAG, ex.toString());
            throw new AccessEnablerException();
        }

        return output;
    }


}
