/*
 * Defines the contract for a seek bar that also handles raw touch events. It has setters for its
 * drawables, its progress and its ad marker positions, and a nested listener that receives the
 * same three progress and tracking callbacks so an owner can be notified of user seeks.
 */
package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface IJalvilixSeekBarUI extends View.OnTouchListener {

    /**
     * INTERVAL_PROGRESS equals MAX_PROGRESS minus MIN_PROGRESS, 100 minus 0, which is the width of
     * the progress range these bounds give.
     */
    public static final float MIN_PROGRESS = 0.0f;
    public static final float MAX_PROGRESS = 100.0f;
    public static final float INTERVAL_PROGRESS = 100.0f;

    void setProgressDrawable(Drawable progress);

    void setThumbDrawable(Drawable thumb);

    void setSecondaryProgressDrawable(Drawable secondaryProgress);

    void setProgress(float progress);

    void setAdMarkers(double[] adMarkers);

    void setJalvilixSeekBarUIListener(IJalvilixSeekBarUIListener seekBarUIListener);

    void onProgressChangeEvent(float progress);

    void onStartTrackTouchEvent();

    void onStopTrackTouchEvent(float progress);

    public static interface IJalvilixSeekBarUIListener {

        public void onProgressChangeEvent(float progress);

        public void onStartTrackTouchEvent();

        public void onStopTrackTouchEvent(float progress);

    }

}
