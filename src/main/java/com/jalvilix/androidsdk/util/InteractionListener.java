/*
 * Single-method callback interface; implementers react in onTouchUp.
 */
package com.jalvilix.androidsdk.util;

/**
 * Told when the user has touched the control bar.
 */
public interface InteractionListener {
    void onTouchUp();
}
