package com.jalvilix.androidsdk;

/**
 * Public exceptions class for the JalvilixSDK
 */
public class JalvilixSDKException extends RuntimeException {
    /**
     * A fixed serialVersionUID keeps the serialized form compatible when the class changes.
     */
    private static final long serialVersionUID = -8345317688065610442L;
  
	public JalvilixSDKException(String detailMessage) {
		super(detailMessage);
	}
}
