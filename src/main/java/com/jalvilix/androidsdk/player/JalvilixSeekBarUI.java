/*
 * Draws a custom seek bar and turns touches on it into seek events. A touch sets the stored
 * progress to a clamped percent of the width, resizes the progress view, moves the thumb and
 * notifies the IJalvilixSeekBarUIListener: start on down, each value during the move, the final
 * value on up. Playback calls setProgress, which is ignored while a finger is down so the thumb
 * does not jump. Positions are computed from getWidth(), so values set before layout draw at 0,
 * and onSizeChanged posts SeekBarRefreshTask to redraw them.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdkcore.R;

/**
 * The control bar's seek bar: a background, a secondary and a primary progress bar, the ad
 * markers and a thumb, all from the inflated {@code seekbar} layout. Progress and ad markers are
 * percentages of the bar's width (MIN_PROGRESS to MAX_PROGRESS).
 */
public class JalvilixSeekBarUI extends RelativeLayout implements IJalvilixSeekBarUI {

    /**
     * PROGRESS is the only type, so setBar changes only the primary bar; nothing in this class
     * sizes the secondary bar.
     */
    enum BarType {
        PROGRESS
    }

    /**
     * The last progress shown, kept so that SeekBarRefreshTask can draw it again once the bar
     * has a width.
     */
    float progress;
    /**
     * The last ad markers shown, in percent; null when there are none.
     */
    double[] adMarkers;

    private View secondaryProgressView;
    private View progressView;
    private ImageView thumb;
    private ViewGroup markerHolder;
    private IJalvilixSeekBarUIListener seekBarUIListener;
    /**
     * True while a finger is on the bar, so playback progress does not move the thumb away from it.
     */
    private boolean tracking;

    public JalvilixSeekBarUI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Progress starts at the bottom of the range, so a redraw before any setProgress shows an
        // empty bar.
        progress = MIN_PROGRESS;
        LayoutInflater.from(context).inflate(R.layout.seekbar, this, true);
        secondaryProgressView = findViewById(R.id.secondaryProgress);
        progressView = findViewById(R.id.progress);
        markerHolder = (ViewGroup) findViewById(R.id.markerHolder);
        thumb = (ImageView) findViewById(R.id.thumb);
        setOnTouchListener(this);
    }

    /**
     * Sizes a bar to the given percent of this view's width and moves the thumb to its end. With
     * fromUser set, the listener hears the new value as a progress change. Before the first layout
     * the width is 0, and SeekBarRefreshTask draws the stored values again after it.
     */
    void setBar(BarType type, float value, boolean fromUser) {
        // On the 0 to 100 scale, value 25 on a 400 pixel bar gives position 100, and the thumb is
        // then shifted left by half its width so it is centred on that point.
        float position = getWidth() * (value - MIN_PROGRESS) / INTERVAL_PROGRESS;
        if (type == BarType.PROGRESS) {
            ViewGroup.LayoutParams params = progressView.getLayoutParams();
            params.width = (int) position;
            progressView.setLayoutParams(params);
            thumb.setTranslationX(position - thumb.getWidth() / 2f);
        }
        if (fromUser) {
            // Only drags pass fromUser, so setProgress from playback never reaches the listener as
            // a change.
            onProgressChangeEvent(value);
        }
    }

    /**
     * The percent under a touch, kept within MIN_PROGRESS and MAX_PROGRESS. For example, x = 50 on
     * a 200 pixel bar is 25.
     */
    private float toProgress(MotionEvent event) {
        if (getWidth() <= 0) {
            // With no width yet the touch cannot be mapped, so the last progress is kept.
            return progress;
        }
        float value = MIN_PROGRESS + event.getX() * INTERVAL_PROGRESS / getWidth();
        // Clamping covers drags that leave the bar: x = -10 gives MIN_PROGRESS, and any x past the
        // width gives MAX_PROGRESS.
        return Math.max(MIN_PROGRESS, Math.min(MAX_PROGRESS, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout params cannot change during this layout pass, so the redraw is posted.
        post(new SeekBarRefreshTask(this));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                onStartTrackTouchEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                progress = toProgress(event);
                setBar(BarType.PROGRESS, progress, true);
                break;
            case MotionEvent.ACTION_UP:
                progress = toProgress(event);
                // The final value goes only to onStopTrackTouchEvent and is not also reported as a
                // progress change.
                setBar(BarType.PROGRESS, progress, false);
                tracking = false;
                onStopTrackTouchEvent(progress);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends tracking without a stop callback, and the bar keeps the
                // last dragged value until playback moves it.
                tracking = false;
                break;
        }
        // The bar takes every touch, so the drag keeps reaching it.
        return true;
    }

    @Override
    public void setProgressDrawable(Drawable progressDrawable) {
        progressView.setBackground(progressDrawable);
    }

    @Override
    public void setThumbDrawable(Drawable thumbDrawable) {
        thumb.setImageDrawable(thumbDrawable);
    }

    @Override
    public void setSecondaryProgressDrawable(Drawable secondaryProgress) {
        secondaryProgressView.setBackground(secondaryProgress);
    }

    @Override
    public void setProgress(float value) {
        if (tracking) {
            // Playback progress is dropped while tracking, not queued; the first update after the
            // finger lifts moves the thumb.
            return;
        }
        progress = Math.max(MIN_PROGRESS, Math.min(MAX_PROGRESS, value));
        setBar(BarType.PROGRESS, progress, false);
    }

    /**
     * One ad_marker image per percent value, centred on its place along the bar. Null removes
     * them all.
     */
    @Override
    public void setAdMarkers(double[] markers) {
        this.adMarkers = markers;
        // Old markers are removed before drawing, so each call replaces the whole set; an empty
        // array clears it too.
        markerHolder.removeAllViews();
        if (markers == null) {
            return;
        }
        for (double marker : markers) {
            ImageView markerView = new ImageView(getContext());
            markerView.setImageResource(R.drawable.ad_marker);
            markerHolder.addView(markerView);
            // The marker is measured by its drawable's intrinsic width, because the new view has
            // not been laid out yet and its own width is 0.
            float halfWidth = markerView.getDrawable().getIntrinsicWidth() / 2f;
            // Marker 50 on a 300 pixel bar sits at 150 minus half the marker's width; before
            // layout, with a width of 0, every marker lands at the left edge.
            markerView.setTranslationX((float) (getWidth() * (marker - MIN_PROGRESS) / INTERVAL_PROGRESS) - halfWidth);
        }
    }

    @Override
    public void setJalvilixSeekBarUIListener(IJalvilixSeekBarUIListener listener) {
        this.seekBarUIListener = listener;
    }

    @Override
    public void onProgressChangeEvent(float value) {
        if (seekBarUIListener != null) {
            seekBarUIListener.onProgressChangeEvent(value);
        }
    }

    @Override
    public void onStartTrackTouchEvent() {
        if (seekBarUIListener != null) {
            seekBarUIListener.onStartTrackTouchEvent();
        }
    }

    @Override
    public void onStopTrackTouchEvent(float value) {
        if (seekBarUIListener != null) {
            seekBarUIListener.onStopTrackTouchEvent(value);
        }
    }
}
