/*
 * Stand-in for the Adobe Pass AccessEnabler library's exception, which is not served by any
 * package registry. Only what SignatureGenerator uses: an unchecked exception with a no-arg
 * constructor.
 */
package com.adobe.adobepass.accessenabler.api;

public class AccessEnablerException extends RuntimeException {
    public AccessEnablerException() {
        super();
    }
}
