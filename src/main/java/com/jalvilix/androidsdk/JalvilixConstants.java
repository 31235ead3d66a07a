package com.jalvilix.androidsdk;

/**
 * The same keys as {@link Constants}, under the name that the m3u8 classes use.
 */
public class JalvilixConstants extends Constants {
}
