/*
 * Builds a video player's control overlay from the control_bar layout: a top bar with the video
 * title and a bottom bar whose buttons are chained from the left and right edges in configurable
 * order. Each control is stored in arrays indexed by enum ordinals: the view itself, an active
 * flag and its icon drawables. Player code pushes state in through the protected setters
 * (progress, time, mode, bitrates, playing, live). User input goes out through a UICallback as
 * UIEvents: clicks come in via onClick and seek-bar touches via the IJalvilixSeekBarUIListener
 * methods. Visibility changes and button-order changes go through updateButtonLayout so the
 * visible buttons stay packed against the edges.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.InteractionListener;
import com.jalvilix.androidsdk.util.UICallback;
import com.jalvilix.androidsdk.util.UtilityDateFunctions;
import com.jalvilix.androidsdkcore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class JalvilixControlBarUI extends RelativeLayout implements View.OnClickListener, IJalvilixSeekBarUI.IJalvilixSeekBarUIListener {
    /**
     * Playback kind that decides which bottom-bar controls setMode shows; ordinal 0 is LIVE and 1
     * is VOD.
     */
    protected enum Mode {
        LIVE,
        VOD;

        /**
         * Maps an int straight to its ordinal, so 0 gives LIVE and 1 gives VOD; any other value
         * throws ArrayIndexOutOfBoundsException from the values() array.
         */
        public static Mode getMode(int modeInt) {
            return Mode.values()[modeInt];
        }
    }

    /**
     * Ordinals of these constants index buttonViews and buttonActive, so adding a constant needs a
     * matching view assigned in init or the listener loop there will hit a null view.
     */
    public enum ControlBarButtons {
        BITRATE,
        CC,
        CHANNEL_TITLE,
        FULLSCREEN,
        GO_LIVE,
        PLAY,
        SEEKBAR,
        TOTAL_TIME
    };

    /**
     * Ordinals index buttonIcons; the ON and OFF pairs are chosen by updateButtonIcons from the
     * buttonActive flags, and the two SEEKBAR entries are only applied to the seek bar when
     * non-null.
     */
    public enum ControlBarButtonIcons {
        BITRATE,
        BITRATE_ON,
        CC_OFF,
        CC_ON,
        FULLSCREEN_OFF,
        FULLSCREEN_ON,
        PAUSE,
        PLAY,
        SEEKBAR_PROGRESS,
        SEEKBAR_THUMB
    }

    public enum TitleBarPosition {
        BOTTOM,
        TOP
    };

    private static final String TAG = "JalvilixControlBar";
    private static final int MAX_TITLE_LENGTH = 50;

    //The layout containing all the controlBar elements
    private RelativeLayout controlBar;

    //The view for the top bar elements
    private RelativeLayout topBarHolder;
    private View topBarBackground;
    private TextView videoTitleView;

    //The view for the bottom bar elements
    private RelativeLayout bottomBarHolder;
    private View bottomBarBackground;

    //The array of buttons for the control bar, always matches enumeration ControlBarButtons size
    private View buttonViews[];
    /**
     * Toggle state per ControlBarButtons ordinal; only CC, BITRATE and FULLSCREEN read it when
     * picking icons, and FULLSCREEN starts true.
     */
    private boolean buttonActive[];
    /**
     * Drawables per ControlBarButtonIcons ordinal; replaced through setButtonIcon, where a null
     * seek-bar entry means the seek bar keeps its own drawable.
     */
    private Drawable buttonIcons[];
    /**
     * Raw lists of ControlBarButtons that updateButtonLayout casts when it iterates; a list
     * holding any other type fails with ClassCastException during layout.
     */
    private ArrayList leftButtonOrder;
    private ArrayList rightButtonOrder;

    //Numbers, callbacks, etc.
    private Context context;
    /**
     * Last total duration passed to updateTimeText, reused by onProgressChangeEvent to turn a seek
     * percentage into a time; values of -1 or less mean no known duration.
     */
    private long duration;
    UICallback uiCallback;
    /**
     * Time of the last accepted go-live click from Date.getTime(); starting at -1 makes the first
     * click always pass the 4000 ms gap check.
     */
    private long lastGoLiveRequestTime;
    private boolean playing = false;
    /**
     * Stored and returned as-is; the 2500 default is only a number held for callers of
     * getHideTimeoutDuration.
     */
    private int hideTimeoutDuration;

    private boolean autoHide;
    /**
     * When false, setTitle only changes the title for calls with force set to false.
     */
    private boolean autoTitle;
    private TitleBarPosition titleBarPosition;

    //Default player listeners for interaction, bottom controlbar, etc
    InteractionListener interactionListener;

    //Hold the colors and values needed for the liveText when it becomes active
    private String liveTextColor;
    /**
     * The colour strings are parsed with Color.parseColor only when setLive runs, so a bad value
     * fails there rather than when it is stored.
     */
    private String goLiveTextColor;
    private String liveText;
    private String goLiveText;

    //List views for captions and bitrates
    private ListView closedCaptionList;
    private ListView bitrateList;

    //Existing handles to the listeners for bitrate selection
    private AdapterView.OnItemClickListener bitrateItemClickListener = new BitrateItemClickListener(this);
    /**
     * Built once and reused; setBitrates attaches these two listeners only while there is at least
     * one bitrate and detaches them with null otherwise.
     */
    private AbsListView.OnScrollListener bitrateScrollListener = new ControlBarScrollListener(this);

    /**
     * Each constructor defers all setup to init, so the view is fully inflated whichever way
     * Android creates it.
     */
    public JalvilixControlBarUI(Context context)
    {
        super(context);
        init(context);
    }

    public JalvilixControlBarUI(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public JalvilixControlBarUI(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the control bar, fills the icon, view and flag arrays by enum ordinal, sets the
     * default button order and lays it out; every later method relies on these arrays being
     * complete.
     */
    private void init(Context context) {

        lastGoLiveRequestTime = -1;
        hideTimeoutDuration = 2500;
        titleBarPosition = TitleBarPosition.TOP;
        liveTextColor = "#FFFFFF";
        goLiveTextColor = "#FFFFFF";
        liveText = "LIVE";
        goLiveText = "Go LIVE";

        //Get a reference to the control bar layout
        this.context = context;
        // Inflated without a parent and then attached by addView below, so the layout's root
        // LayoutParams from XML are not applied.
        View controlBarView = LayoutInflater.from(context).inflate(R.layout.control_bar, null);
        controlBar = (RelativeLayout) controlBarView.findViewById(R.id.controlBar);
        topBarHolder = (RelativeLayout) controlBarView.findViewById(R.id.topBarHolder);
        bottomBarHolder = (RelativeLayout) controlBarView.findViewById(R.id.bottomBarHolder);

        topBarBackground = controlBarView.findViewById(R.id.topBarBackground);
        bottomBarBackground = controlBarView.findViewById(R.id.bottomBarBackground);

        closedCaptionList = (ListView) controlBarView.findViewById(R.id.closedCaptionSettings);
        bitrateList = (ListView) controlBarView.findViewById(R.id.bitrateList);

        videoTitleView = (TextView) controlBarView.findViewById(R.id.videoTitle);

        //Create and fill the buttonIcons array, always matches ControlBarButtonIcons size
        buttonIcons = new Drawable[ControlBarButtonIcons.values().length];
        buttonIcons[ControlBarButtonIcons.PLAY.ordinal()] = getResources().getDrawable(R.drawable.play);
        buttonIcons[ControlBarButtonIcons.PAUSE.ordinal()] = getResources().getDrawable(R.drawable.pause);
        buttonIcons[ControlBarButtonIcons.CC_ON.ordinal()] = getResources().getDrawable(R.drawable.captions_selected);
        buttonIcons[ControlBarButtonIcons.CC_OFF.ordinal()] = getResources().getDrawable(R.drawable.captions);
        buttonIcons[ControlBarButtonIcons.BITRATE.ordinal()] = getResources().getDrawable(R.drawable.settings);
        buttonIcons[ControlBarButtonIcons.BITRATE_ON.ordinal()] = getResources().getDrawable(R.drawable.settings_selected);
        buttonIcons[ControlBarButtonIcons.FULLSCREEN_ON.ordinal()] = getResources().getDrawable(R.drawable.fullscreen);
        buttonIcons[ControlBarButtonIcons.FULLSCREEN_OFF.ordinal()] = getResources().getDrawable(R.drawable.fullscreen_none);
        // Null seek-bar entries tell updateButtonIcons to leave the seek bar's own drawables alone
        // until setButtonIcon supplies one.
        buttonIcons[ControlBarButtonIcons.SEEKBAR_PROGRESS.ordinal()] = null;
        buttonIcons[ControlBarButtonIcons.SEEKBAR_THUMB.ordinal()] = null;

        //Create and fill the buttonViews array
        buttonViews = new View[ControlBarButtons.values().length];
        buttonViews[ControlBarButtons.PLAY.ordinal()] = controlBarView.findViewById(R.id.playToggle);
        buttonViews[ControlBarButtons.FULLSCREEN.ordinal()] = controlBarView.findViewById(R.id.fullscreenButton);
        buttonViews[ControlBarButtons.GO_LIVE.ordinal()] = controlBarView.findViewById(R.id.liveButton);
        buttonViews[ControlBarButtons.BITRATE.ordinal()] = controlBarView.findViewById(R.id.bitrateListButton);
        buttonViews[ControlBarButtons.CC.ordinal()] = controlBarView.findViewById(R.id.closedCaptionButton);
        buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()] = controlBarView.findViewById(R.id.channelTitle);
        buttonViews[ControlBarButtons.TOTAL_TIME.ordinal()] = controlBarView.findViewById(R.id.videoTime);
        buttonViews[ControlBarButtons.SEEKBAR.ordinal()] = controlBarView.findViewById(R.id.seekBar);

        //Initial state of internal variables
        buttonActive = new boolean[ControlBarButtons.values().length];
        // Clears every flag before FULLSCREEN is turned on, so only FULLSCREEN starts active.
        for (int i = 0; i < buttonActive.length; i++) {
            buttonActive[i] = false;
        }
        buttonActive[ControlBarButtons.FULLSCREEN.ordinal()] = true;

        //Initial settings
        autoTitle = true;
        autoHide = true;

        //Tell android to insert all the components of this view into this view
        addView(controlBarView);

        //Set the seek bar up to listen to touch events
        ((IJalvilixSeekBarUI) buttonViews[ControlBarButtons.SEEKBAR.ordinal()]).setJalvilixSeekBarUIListener(this);

        //Build default arrays for left and right buttons to populate the control bar initially
        leftButtonOrder = new ArrayList();
        // Only PLAY sits on the left by default; SEEKBAR is in neither list, so updateButtonLayout
        // never moves it.
        leftButtonOrder.add(ControlBarButtons.PLAY);

        // Right-side order goes outward from the right edge: FULLSCREEN is rightmost, GO_LIVE sits
        // left of it, and so on up to TOTAL_TIME.
        rightButtonOrder = new ArrayList();
        rightButtonOrder.add(ControlBarButtons.FULLSCREEN);
        rightButtonOrder.add(ControlBarButtons.GO_LIVE);
        rightButtonOrder.add(ControlBarButtons.BITRATE);
        rightButtonOrder.add(ControlBarButtons.CC);
        rightButtonOrder.add(ControlBarButtons.CHANNEL_TITLE);
        rightButtonOrder.add(ControlBarButtons.TOTAL_TIME);

        //Set listeners and make every button visible
        for (ControlBarButtons button : ControlBarButtons.values()) {
            // Every control, the title and time text views and the seek bar included, gets this
            // class as click listener; onClick sends no UIEvent for those but still reports
            // onTouchUp.
            View view = buttonViews[button.ordinal()];
            view.setOnClickListener(this);
            view.setVisibility(VISIBLE);
        }

        //Layout the control bar
        updateButtonLayout();
    }

    /**
     * Applies a bold span over the whole text, from 0 to its length, and sets the colour on the
     * GO_LIVE view, which must be a Button for these casts to succeed.
     */
    private void setGoLiveStyle(String text, int color) {
        SpannableString boldText = new SpannableString(text);
        boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), 0);
        ((Button) buttonViews[ControlBarButtons.GO_LIVE.ordinal()]).setText(boldText);
        ((Button) buttonViews[ControlBarButtons.GO_LIVE.ordinal()]).setTextColor(color);
    }

    //Update layout parameters to remove any gaps in the control bar, and enforce the set layout order
    @SuppressWarnings("unchecked")
    private void updateButtonLayout() {
        //Update the right sided objects first
        View lastObject = null;
        // Builds a right-to-left chain: the first visible button is pinned to the parent's right
        // edge and each later visible one is placed LEFT_OF the previous, so hidden buttons leave
        // no gap.
        for (ControlBarButtons button : (ArrayList<ControlBarButtons>) rightButtonOrder) {
            View buttonView = buttonViews[button.ordinal()];
            // Buttons that are not VISIBLE are skipped and keep whatever rules they last had, so
            // later chain members anchor past them.
            if (buttonView.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
                // Passing 0 as the subject clears each horizontal rule, so leftover rules from an
                // earlier order cannot pull the button elsewhere.
                params.addRule(ALIGN_PARENT_LEFT, 0);
                params.addRule(ALIGN_PARENT_RIGHT, 0);
                params.addRule(RIGHT_OF, 0);
                // 20 pixels of spacing to the right of each chained button, including the one
                // pinned to the parent edge.
                params.rightMargin = 20;
                //If no previous objects, create an anchor for subsequent object. Otherwise
                //create a relative object for this object
                if (lastObject == null) {
                    params.addRule(LEFT_OF, 0);
                    params.addRule(ALIGN_PARENT_RIGHT);
                } else {
                    // LEFT_OF needs the previous view's id, which comes from the inflated layout;
                    // a view without an id could not be chained this way.
                    params.addRule(LEFT_OF, lastObject.getId());
                }
                lastObject = buttonView;
                buttonView.setLayoutParams(params);
                buttonView.requestLayout();
            }
        }

        //Pull left aligned buttons next
        lastObject = null;
        // Same chaining mirrored for the left side: the first visible button is pinned to the
        // parent's left edge and each later one goes RIGHT_OF the previous, with a 20 pixel left
        // margin.
        for (ControlBarButtons button : (ArrayList<ControlBarButtons>) leftButtonOrder) {
            View buttonView = buttonViews[button.ordinal()];
            if (buttonView.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
                params.addRule(ALIGN_PARENT_LEFT, 0);
                params.addRule(ALIGN_PARENT_RIGHT, 0);
                params.addRule(LEFT_OF, 0);
                params.leftMargin = 20;
                //If no previous objects, create an anchor for subsequent object. Otherwise
                //create a relative object for this object
                if (lastObject == null) {
                    params.addRule(RIGHT_OF, 0);
                    params.addRule(ALIGN_PARENT_LEFT);
                } else {
                    params.addRule(RIGHT_OF, lastObject.getId());
                }
                lastObject = buttonView;
                buttonView.setLayoutParams(params);
                buttonView.requestLayout();
            }
        }
        // Asks the whole bar to lay out again so the new rules apply together.
        controlBar.requestLayout();
    }

    //Update the button icons from the current playing and active states
    private void updateButtonIcons() {
        // PLAY shows the pause icon while playing and the play icon otherwise, so the icon always
        // offers the opposite action.
        if (playing) {
            ((ImageButton) buttonViews[ControlBarButtons.PLAY.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.PAUSE.ordinal()]);
        } else {
            ((ImageButton) buttonViews[ControlBarButtons.PLAY.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.PLAY.ordinal()]);
        }
        // Each toggle picks its ON or OFF drawable from buttonActive; CC, BITRATE and FULLSCREEN
        // are cast to ImageButton, so those views must be ImageButtons.
        if (buttonActive[ControlBarButtons.CC.ordinal()]) {
            ((ImageButton) buttonViews[ControlBarButtons.CC.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.CC_ON.ordinal()]);
        } else {
            ((ImageButton) buttonViews[ControlBarButtons.CC.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.CC_OFF.ordinal()]);
        }
        if (buttonActive[ControlBarButtons.BITRATE.ordinal()]) {
            ((ImageButton) buttonViews[ControlBarButtons.BITRATE.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.BITRATE_ON.ordinal()]);
        } else {
            ((ImageButton) buttonViews[ControlBarButtons.BITRATE.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.BITRATE.ordinal()]);
        }
        if (buttonActive[ControlBarButtons.FULLSCREEN.ordinal()]) {
            ((ImageButton) buttonViews[ControlBarButtons.FULLSCREEN.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.FULLSCREEN_ON.ordinal()]);
        } else {
            ((ImageButton) buttonViews[ControlBarButtons.FULLSCREEN.ordinal()]).setImageDrawable(buttonIcons[ControlBarButtonIcons.FULLSCREEN_OFF.ordinal()]);
        }

        //Set seekBar icons
        IJalvilixSeekBarUI seekBar = ((IJalvilixSeekBarUI) buttonViews[ControlBarButtons.SEEKBAR.ordinal()]);
        // Seek-bar drawables are pushed only when one has been supplied through setButtonIcon.
        if (buttonIcons[ControlBarButtonIcons.SEEKBAR_PROGRESS.ordinal()] != null) {
            seekBar.setProgressDrawable(buttonIcons[ControlBarButtonIcons.SEEKBAR_PROGRESS.ordinal()]);
        }
        if (buttonIcons[ControlBarButtonIcons.SEEKBAR_THUMB.ordinal()] != null) {
            seekBar.setThumbDrawable(buttonIcons[ControlBarButtonIcons.SEEKBAR_THUMB.ordinal()]);
        }
    }

    protected void setProgress(int progress) {
        ((IJalvilixSeekBarUI) buttonViews[ControlBarButtons.SEEKBAR.ordinal()]).setProgress(progress);
    }

    /**
     * Also stores duration for seek previews. With duration -1 or less only the current time is
     * shown; otherwise it shows "time/duration", each formatted by
     * UtilityDateFunctions.getTimeString.
     */
    protected void updateTimeText(long time, long duration) {
        this.duration = duration;
        if (duration <= -1) {
            ((TextView) buttonViews[ControlBarButtons.TOTAL_TIME.ordinal()]).setText(UtilityDateFunctions.getTimeString(time));
        } else {
            String buffer = UtilityDateFunctions.getTimeString(time) + "/" + UtilityDateFunctions.getTimeString(duration);
            ((TextView) buttonViews[ControlBarButtons.TOTAL_TIME.ordinal()]).setText(buffer);
        }
    }

    /**
     * Reads an int array under the "bitrates" key. A null or empty array hides the BITRATE button
     * and clears the list; otherwise the values are sorted ascending, boxed for the ArrayAdapter
     * and the button is shown. For example [3000000, 800000] becomes rows "800 Kbps" then "3000
     * Kbps".
     */
    protected void setBitrates(Bundle bundle) {
        //Populate the list, if adaptive, then show button.
        int[] bitrates = bundle.getIntArray("bitrates");
        BitrateAdapter bitrateAdapter;
        AdapterView.OnItemClickListener bic;
        AbsListView.OnScrollListener bsl;

        if (bitrates == null || bitrates.length == 0) {
            //If bitrates size is 0, then disable
            setButtonVisibility(ControlBarButtons.BITRATE, INVISIBLE);
            bitrateAdapter = null;
            bic = null;
            bsl = null;
        } else {
            //Sort bitrates, then display button
            Arrays.sort(bitrates);
            Integer[] boxedBitrates = new Integer[bitrates.length];
            for (int i = 0; i < bitrates.length; i++) {
                boxedBitrates[i] = bitrates[i];
            }
            bitrateAdapter = new BitrateAdapter(boxedBitrates);
            setButtonVisibility(ControlBarButtons.BITRATE, VISIBLE);
            bic = bitrateItemClickListener;
            bsl = bitrateScrollListener;
        }

        //Set bitrate adapter and listener, done whether visible or no
        bitrateList.setAdapter(bitrateAdapter);
        bitrateList.setOnItemClickListener(bic);
        bitrateList.setOnScrollListener(bsl);
    }

    /**
     * VOD shows the seek bar and time text and hides GO_LIVE; any other mode, LIVE included, does
     * the reverse. PLAY is shown in both cases, and each call relayouts through
     * setButtonVisibility.
     */
    protected void setMode(Mode progressBarMode) {
        if (progressBarMode == Mode.VOD) {
            setButtonVisibility(ControlBarButtons.GO_LIVE, INVISIBLE);
            setButtonVisibility(ControlBarButtons.SEEKBAR, VISIBLE);
            setButtonVisibility(ControlBarButtons.TOTAL_TIME, VISIBLE);
        } else {
            setButtonVisibility(ControlBarButtons.GO_LIVE, VISIBLE);
            setButtonVisibility(ControlBarButtons.SEEKBAR, INVISIBLE);
            setButtonVisibility(ControlBarButtons.TOTAL_TIME, INVISIBLE);
        }
        setButtonVisibility(ControlBarButtons.PLAY, VISIBLE);
    }

    protected void setUICallback(UICallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * The title is applied when autoTitle is on, or when the call is not forced; a forced call
     * with autoTitle off is dropped. With the title bar at BOTTOM, a title over 50 characters is
     * cut to its first 50 plus "...", giving 53 characters.
     */
    protected void setTitle(final String title, boolean force) {
        if (autoTitle || !force) {
            String friendlyTitle = title;
            if (titleBarPosition == TitleBarPosition.BOTTOM && title.length() > MAX_TITLE_LENGTH) {
                friendlyTitle = title.substring(0, MAX_TITLE_LENGTH) + "...";
            }
            videoTitleView.setText(friendlyTitle);
        }
    }

    /**
     * Passing true shows goLiveText in goLiveTextColor and false shows liveText in liveTextColor;
     * both strings go through Color.parseColor, which throws IllegalArgumentException on an
     * unparseable colour.
     */
    protected void setLive(boolean live) {
        if (live) {
            setGoLiveStyle(goLiveText, Color.parseColor(goLiveTextColor));
        } else {
            setGoLiveStyle(liveText, Color.parseColor(liveTextColor));
        }
    }

    protected void setAdMarkers(double[] adMarkers) {
        ((IJalvilixSeekBarUI) buttonViews[ControlBarButtons.SEEKBAR.ordinal()]).setAdMarkers(adMarkers);
    }

    protected boolean isAutoHide() {
        return autoHide;
    }

    protected void setPlaying(boolean playing) {
        this.playing = playing;
        updateButtonIcons();
    }

    /**
     * True once init has found both the control bar and the caption list in the inflated layout.
     */
    protected boolean isReady() {
        return (controlBar != null) && (closedCaptionList != null);
    }

    /**
     * Returns the GO_LIVE view to the liveText style, clears the video title and hides CC, which
     * also relayouts the bar.
     */
    protected void reset() {
        setLive(false);
        videoTitleView.setText("");
        setButtonVisibility(ControlBarButtons.CC, View.INVISIBLE);
    }

    protected int getHideTimeoutDuration() {
        return hideTimeoutDuration;
    }

    public View getBottomView() {
        AnvtLog.d(TAG, "JalvilixControlBarUI::getBottomView: " + (bottomBarHolder == null));
        return bottomBarHolder;
    }

    public View getTopView() {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setHideTimeoutDur: " + (topBarHolder == null));
        return topBarHolder;
    }

    public boolean isButtonActive(ControlBarButtons button) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::isButtonActive: " + button);
        // Reports the stored flag only; it is changed by setButtonActive and by BITRATE clicks,
        // not by PLAY or CC clicks.
        return buttonActive[button.ordinal()];
    }

    @Override
    public void onClick(View view) {
        // Stays null for controls with no event, such as BITRATE, the title and time views or a
        // throttled go-live click, so nothing is sent to uiCallback for them.
        UICallback.UIEvent uiEvent = null;
        if (view == buttonViews[ControlBarButtons.PLAY.ordinal()]) {
            uiEvent = UICallback.UIEvent.PLAY_BUTTON_CLICK;
        } else if (view == buttonViews[ControlBarButtons.GO_LIVE.ordinal()]) {
            // Accepts a go-live click only if more than 4000 ms have passed since the last
            // accepted one, e.g. clicks at 10000 and 13000 keep only the first, while one at 14001
            // is accepted.
            if (new Date().getTime() - lastGoLiveRequestTime > 4000) {
                uiEvent = UICallback.UIEvent.GO_LIVE_REQUEST;
                lastGoLiveRequestTime = new Date().getTime();
            } else {
                AnvtLog.d(TAG, "Go live request ignored.");
            }
        } else if (view == buttonViews[ControlBarButtons.CC.ordinal()]) {
            uiEvent = UICallback.UIEvent.CC_BUTTON_CLICK;
        } else if (view == buttonViews[ControlBarButtons.BITRATE.ordinal()]) {
            // BITRATE is handled here: it flips its active flag, which also swaps its icon, and
            // shows or hides the bitrate list to match, with no UIEvent sent.
            setButtonActive(ControlBarButtons.BITRATE, !buttonActive[ControlBarButtons.BITRATE.ordinal()]);
            bitrateList.setVisibility(buttonActive[ControlBarButtons.BITRATE.ordinal()] ? VISIBLE : INVISIBLE);
        } else if (view == buttonViews[ControlBarButtons.FULLSCREEN.ordinal()]) {
            uiEvent = UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK;
        }
        if (uiCallback != null && uiEvent != null) {
            uiCallback.onUIEvent(uiEvent, null);
        }
        // Runs for every click, even ignored ones, so listeners see any touch on the bar.
        if (interactionListener != null) {
            interactionListener.onTouchUp();
        }
    }

    @Override
    public void onProgressChangeEvent(float progressFloat) {
        // Truncates the percentage and scales the stored duration, e.g. 50.7 with a duration of
        // 600000 gives 50 * 600000 / 100 = 300000. The multiplication is done in long because
        // duration is long.
        int progress = (int) progressFloat;
        long currentTime = progress * duration / 100;
        // Only previews the time text while dragging; the actual seek is requested in
        // onStopTrackTouchEvent.
        updateTimeText(currentTime, duration);
        if (uiCallback != null) {
            uiCallback.onUIEvent(UICallback.UIEvent.UI_INTERRACT, null);
        }
    }

    @Override
    public void onStartTrackTouchEvent() {
        if (uiCallback != null) {
            uiCallback.onUIEvent(UICallback.UIEvent.UI_INTERRACT, null);
        }
    }

    @Override
    public void onStopTrackTouchEvent(float progressFloat) {
        // Sends the released position as a whole percentage under "seekPercent", e.g. 42.9 becomes
        // 42; without a uiCallback the bundle is built and dropped.
        Bundle eventBundle = new Bundle();
        eventBundle.putInt("seekPercent", (int) progressFloat);
        if (uiCallback != null) {
            uiCallback.onUIEvent(UICallback.UIEvent.SEEK_REQUEST, eventBundle);
        }
    }

    public void setAutoHide(boolean autoHide) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setAutoHide: " + autoHide);
        this.autoHide = autoHide;
    }

    public void setAutoTitle(boolean autoTitle) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setAutoTitle: " + autoTitle);
        this.autoTitle = autoTitle;
    }

    /**
     * One colour is parsed and applied to both bar backgrounds, and opacity becomes their view
     * alpha (0 transparent, 1 opaque); the buttons on the bars are not faded.
     */
    public void setBackgroundColor(String color, float opacity) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setBackgroundColor: " + color + "|" + opacity);
        bottomBarBackground.setBackgroundColor(Color.parseColor(color));
        topBarBackground.setBackgroundColor(Color.parseColor(color));
        bottomBarBackground.setAlpha(opacity);
        topBarBackground.setAlpha(opacity);
    }

    public void setButtonActive(ControlBarButtons button, boolean active) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setButtonActive: " + button + active);
        // Stores the flag and redraws every icon at once, so setting CC, BITRATE or FULLSCREEN
        // swaps its ON/OFF drawable at once; other buttons only keep the flag.
        buttonActive[button.ordinal()] = active;
        updateButtonIcons();
    }

    public void setButtonIcon(ControlBarButtonIcons icon, Drawable drawable) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setButtonIcon: " + icon + "|" + (drawable == null));
        // Replaces the drawable for this icon slot and redraws, so a new PLAY or PAUSE drawable
        // shows at once if it is the one the current state selects.
        buttonIcons[icon.ordinal()] = drawable;
        updateButtonIcons();
    }

    /**
     * Replaces both order lists, as the caller's own list objects, and relayouts at once; the
     * lists must hold ControlBarButtons values.
     */
    public void setButtonOrder(ArrayList left, ArrayList right) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setButtonOrder: ");
        leftButtonOrder = left;
        rightButtonOrder = right;
        updateButtonLayout();
    }

    /**
     * Returns false instead of throwing when the view is not a TextView, such as the ImageButton
     * controls, or when the colour string cannot be parsed; Button views like GO_LIVE pass because
     * Button extends TextView.
     */
    public boolean setButtonTextColor(ControlBarButtons button, String colorString) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setButtonTextColor: ");
        boolean success = false;
        try {
            ((TextView) buttonViews[button.ordinal()]).setTextColor(Color.parseColor(colorString));
            success = true;
        } catch (Exception e) {
            AnvtLog.d(TAG, "Unable to set the text color for this button: " + button);
        }
        return success;
    }

    public void setButtonVisibility(ControlBarButtons button, int visibility) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setButtonVisibility: ");
        // A null slot is skipped, but the layout pass still runs afterwards and reads every button
        // listed in the order lists.
        View view = buttonViews[button.ordinal()];
        if (view != null) {
            view.setVisibility(visibility);
        }
        updateButtonLayout();
    }

    /**
     * Sets the text, then shows the view only for non-null, non-empty titles; this sets visibility
     * directly, so the left and right chains are rebuilt only on the next updateButtonLayout call.
     */
    public void setChannelTitle(String title) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setChannelTitle: " + title);
        ((TextView) buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()]).setText(title);
        if (title != null && title.length() > 0) {
            buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()].setVisibility(VISIBLE);
        } else {
            buttonViews[ControlBarButtons.CHANNEL_TITLE.ordinal()].setVisibility(INVISIBLE);
        }
    }

    public void setHideTimeoutDur(int duration) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setHideTimeoutDur: " + duration);
        hideTimeoutDuration = duration;
    }

    public void setInteractionListener(InteractionListener interactionListener) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setInteractionListener: " + (interactionListener == null));
        this.interactionListener = interactionListener;
    }

    /**
     * Only stores the texts and colours; the GO_LIVE view changes on the next setLive call.
     */
    public void setLiveIndicatorSettings(String liveText, String liveTextColor, String goLiveText, String goLiveTextColor) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setLiveIndicatorSettings: " + liveText);
        this.liveText = liveText;
        this.liveTextColor = liveTextColor;
        this.goLiveText = goLiveText;
        this.goLiveTextColor = goLiveTextColor;
    }

    /**
     * textStyle is passed to setTypeface with a null typeface, so it takes Typeface style
     * constants such as Typeface.BOLD; the colour goes through Color.parseColor.
     */
    public void setTitleTextStyle(String color, int textStyle) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setTitleTextStyle: " + color + "|" + textStyle);
        videoTitleView.setTextColor(Color.parseColor(color));
        videoTitleView.setTypeface(null, textStyle);
    }

    /**
     * Moves the title bar holder to the top or bottom of the parent by swapping the two alignment
     * rules, where 0 clears a rule and a nonzero value enables it. At BOTTOM its background is
     * hidden, and setTitle starts truncating long titles.
     */
    public void setVideoTitlePosition(TitleBarPosition position) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setVideoTitlePosition: " + position);
        titleBarPosition = position;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBarHolder.getLayoutParams();
        if (position == TitleBarPosition.TOP) {
            layoutParams.addRule(ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(ALIGN_PARENT_TOP, 1);
            topBarBackground.setVisibility(VISIBLE);
        } else if (position == TitleBarPosition.BOTTOM) {
            layoutParams.addRule(ALIGN_PARENT_BOTTOM, 1);
            layoutParams.addRule(ALIGN_PARENT_TOP, 0);
            topBarBackground.setVisibility(INVISIBLE);
        }
        topBarHolder.setLayoutParams(layoutParams);
    }

    //Adapter listing the available bitrates in Kbps
    class BitrateAdapter extends ArrayAdapter {
        /**
         * Kept alongside the ArrayAdapter's own data so getCount and getView can read the boxed
         * values directly.
         */
        private Integer[] bitrates;

        public BitrateAdapter(Integer[] bitrates) {
            super(context, R.layout.control_bar_list_item, bitrates);
            this.bitrates = bitrates;
        }

        @Override
        public int getCount() {
            return bitrates.length;
        }

        /**
         * Inflates a fresh row on every call rather than reusing convertView, and tags it with a
         * ViewHolder that carries the raw bitrate. The label is the bitrate divided by 1000 in
         * integer math, so 1500500 shows as "1500 Kbps".
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.control_bar_list_item, parent, false);

            // Create a view holder, and set the tag view for this item
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.itemText);
            viewHolder.bitrate = bitrates[position];
            convertView.setTag(viewHolder);

            // Set the text of the control in this layout
            viewHolder.text.setText(String.valueOf(viewHolder.bitrate / 1000) + " Kbps");

            // Return the populated view
            return convertView;
        }

        /**
         * Tag object for each row: its label view and the raw bitrate it stands for.
         */
        class ViewHolder {
            public TextView text;
            public Integer bitrate;
        }
    }

}
