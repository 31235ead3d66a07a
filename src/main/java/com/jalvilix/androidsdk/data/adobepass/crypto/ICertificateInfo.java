package com.jalvilix.androidsdk.data.adobepass.crypto;

import java.security.cert.Certificate;

/**
 * An interface for managing encryption certificate info
 *
 */
public interface ICertificateInfo {

    /**
     * Keystore used to initialize a certificate
     */
    public final static String KEYSTORE_PKCS12 = "PKCS12";

    /**
     * Return certificate chain
     */
    public Certificate[] getCertificateChain();

    /**
     * Return certificate
     */
    public Certificate getCertificate();

    /**
     * Return true if certificate info is valid
     */
    public boolean isValid();
}
