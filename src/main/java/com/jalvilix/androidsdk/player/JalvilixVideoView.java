/*
 * Extends the platform VideoView so a caller can pin its measured size and surface buffer size to
 * given pixel values. start and pause also tell an optional listener after the playback call
 * returns.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class JalvilixVideoView extends VideoView {

    private int videoWidth;
    private int videoHeight;
    private PlayPauseListener playPauseListener;

    interface PlayPauseListener {
        void onVideoViewPause();
        void onVideoViewPlay();
    }

    public JalvilixVideoView(final Context context) {
        super(context);
        init(context);

    }

    public JalvilixVideoView(final Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);

    }
    public JalvilixVideoView(final Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init(context);    }

    private void init(Context ctx){
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Fixes the surface buffer size and requests a new layout pass, which onMeasure answers with
     * these values once both are positive.
     */
    protected void setVideoSize(int w, int h){
        videoWidth = w;
        videoHeight = h;
        getHolder().setFixedSize(w, h);
        requestLayout();
        invalidate();
    }

    /**
     * With either dimension at 0, the default from init, normal VideoView measuring is used; for
     * example 1280 x 0 falls back.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            setMeasuredDimension(videoWidth, videoHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The listener is told only after the platform pause has run, and only if one was set.
     */
    @Override
    public void pause() {
        super.pause();
        if (this.playPauseListener != null){
            playPauseListener.onVideoViewPause();
        }

    }


    public void setPlayPauseListener(PlayPauseListener playPauseListener){
        this.playPauseListener = playPauseListener;

    }

    /**
     * The listener is notified after the platform start call, in the same order as pause.
     */
    @Override
    public void start() {
        super.start();
        if (this.playPauseListener != null){
            playPauseListener.onVideoViewPlay();
        }


    }
}
