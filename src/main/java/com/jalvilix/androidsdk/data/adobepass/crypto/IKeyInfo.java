package com.jalvilix.androidsdk.data.adobepass.crypto;

import java.security.PrivateKey;

/**
 * An interface for managing encryption key info
 *
 */
public interface IKeyInfo {

    /**
     * Return private key
     */
    public PrivateKey getPrivateKey();

    /**
     * Return true if key info is valid
     */
    public boolean isValid();
}
