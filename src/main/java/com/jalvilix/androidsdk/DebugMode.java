package com.jalvilix.androidsdk;

/**
 * Holds the SDK's global debug flag.
 */
public class DebugMode {

	/**
	 * This is one static, unsynchronized flag for the whole process. It can be set only within
	 * this package or from subclasses.
	 */
	private static boolean debugEnabled = false;
	
	protected static void setEnabled(boolean enabled) {
		debugEnabled = enabled;
	}
	
	public static boolean isEnabled() {
		return debugEnabled;
	}
}
