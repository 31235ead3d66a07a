/*
 * Builds a player overlay by inflating one layout into this RelativeLayout and wiring its child
 * views to listener objects: video view, caption box, 608 caption view, spinner, overlay button,
 * error text, debug panel, logo and fullscreen button. Captions arrive either as plain text
 * through setClosedCaptionText or as raw bytes through decodeCaptions, which feeds a Cc608Decoder
 * that draws into cc608View. CaptionStyler holds the caption colors, and the opacity setters
 * rewrite those colors with a new alpha. Debug lines go into a size-capped list that is
 * re-rendered into a scrolling text view. Dialog and background work is posted to the main looper,
 * so those methods may be called from other threads.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.player.caption.Cc608Decoder;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.EnhancedTextView;
import com.jalvilix.androidsdk.util.UICallback;
import com.jalvilix.androidsdkcore.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class JalvilixPlayerUI extends RelativeLayout {

    /**
     * Log tag passed to every AnvtLog call in this class.
     */
    private static final String TAG = "Jalvilix Player UI";
    RelativeLayout playerLayout;
    private EnhancedTextView ccRawText;
    private RelativeLayout ccTextLayout;
    private int fullscreenNoneIcon = -1;
    private int fullscreenIcon = -1;
    UICallback uiCallback;
    private CaptionStyler captionStyler;
    private Cc608Decoder cc608Decoder;
    private JalvilixCC608UI cc608View;

    /**
     * DEBUG TEXT VIEW
     */
    RelativeLayout debugArea;
    TextView debugText;
    /**
     * Cap on kept debug lines; addDebugMessage drops the oldest lines beyond it.
     */
    private int maxDebugMessages = 10;
    /**
     * Raw list that holds Strings only, which addDebugMessage relies on when it casts the list to
     * ArrayList<String>.
     */
    private ArrayList debugMessages;
    /**
     * While true, addDebugMessage leaves the debug view's scroll position alone instead of jumping
     * to the newest line.
     */
    protected boolean debugScrollLocked = false;

    private ImageButton debugCloseButton;
    private ProgressBar spinningWheel;
    private ImageButton fullscreenButton;
    /**
     * Starts false, so setAdFullScreenButtonVisibility has no effect until
     * setAdFullScreenButtonEnabled(true) is called.
     */
    private boolean adFullScreenButtonEnabled;
    private ImageView channelLogo;

    private TextView errorText;
    private ImageButton overlayButton;
    /**
     * Null until the first setOverlayButtonVisibility call with a type that has an icon;
     * isOverlayButtonVisible compares against it.
     */
    private OverlayButtonTypes currentOverlayButtonType;
    /**
     * One icon per OverlayButtonTypes value, looked up by ordinal; a null slot disables that type.
     */
    private Drawable[] overlayButtonIcons;
    JalvilixVideoView videoView;

    /**
     * A single DragTouchListener instance is kept in this field and given to the caption box.
     */
    private View.OnTouchListener touchListener = new DragTouchListener(this);

    /**
     * Held weakly, so this view does not keep the context from being collected; showMessageDialog
     * checks for null before use.
     */
    WeakReference<Context> contextRef;
    /**
     * Built once on first use and then reused, with its message and button replaced on each call.
     */
    AlertDialog.Builder messageDialogBuilder;
    Dialog dialog;

    public JalvilixPlayerUI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    /**
     * Every constructor ends here, so the child views and listeners exist before any other method
     * can run.
     */
    private void init(Context ctx) {
        contextRef = new WeakReference<Context>(ctx);
        this.adFullScreenButtonEnabled = false;
        this.debugMessages = new ArrayList();
        // Inflating with a null root drops the layout parameters of the XML root, so full-size
        // parameters are set on playerLayout at the end of this method.
        playerLayout = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.player, null);
        ccTextLayout = (RelativeLayout) playerLayout.findViewById(R.id.ccText);
        ccRawText = (EnhancedTextView) playerLayout.findViewById(R.id.ccRawText);
        spinningWheel = (ProgressBar) playerLayout.findViewById(R.id.spinningWheel);
        debugArea = (RelativeLayout) playerLayout.findViewById(R.id.debugArea);
        debugText = (TextView) playerLayout.findViewById(R.id.debugText);
        debugText.setOnLongClickListener(new DebugTextCopyLongListener(this,ctx));
        debugCloseButton = (ImageButton) playerLayout.findViewById(R.id.debugCloseButton);
        channelLogo = (ImageView) playerLayout.findViewById(R.id.channelLogo);
        videoView = (JalvilixVideoView) playerLayout.findViewById(R.id.videoView);
        fullscreenButton = (ImageButton) playerLayout.findViewById(R.id.adFullScreenButton);
        overlayButton = (ImageButton) playerLayout.findViewById(R.id.overlayButton);
        // Both the overlay button and the error text start hidden; setOverlayButtonVisibility is
        // what shows them.
        overlayButton.setVisibility(View.INVISIBLE);
        errorText = (TextView) playerLayout.findViewById(R.id.errorText);
        errorText.setVisibility(View.INVISIBLE);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(18);

        // The array is indexed by ordinal. A new OverlayButtonTypes value has no icon until one is
        // set, and setOverlayButtonVisibility ignores types without an icon.
        this.overlayButtonIcons = new Drawable[JalvilixPlayerUI.OverlayButtonTypes.values().length];
        // Only these three defaults are loaded, one for each current OverlayButtonTypes value.
        overlayButtonIcons[OverlayButtonTypes.PLAY.ordinal()] = getResources().getDrawable(R.drawable.play); // default play icon
        overlayButtonIcons[OverlayButtonTypes.PAUSE.ordinal()] = getResources().getDrawable(R.drawable.pause); // default pause icon
        overlayButtonIcons[OverlayButtonTypes.ERROR.ordinal()] = getResources().getDrawable(R.drawable.error); // default error icon

        // These resource ids replace the -1 placeholders, so setFullScreen always has a real icon.
        this.fullscreenIcon = R.drawable.fullscreen;
        this.fullscreenNoneIcon = R.drawable.fullscreen_none;
        cc608View = (JalvilixCC608UI) playerLayout.findViewById(R.id.cc608Holder);
        // The decoder draws into cc608View, so decodeCaptions output appears only while that view
        // is visible.
        cc608Decoder = new Cc608Decoder(cc608View);

        playerLayout.setOnTouchListener(new TouchForwardListener(this));
        // The caption box can be dragged over the video.
        ccTextLayout.setOnTouchListener(touchListener);
        // Taps and swipes on the video go to PlayerGestureListener, which is separate from the
        // listener on the outer layout.
        videoView.setOnTouchListener(new PlayerGestureListener(this, ctx));

        fullscreenButton.setOnClickListener(new FullscreenClickListener(this));
        overlayButton.setOnClickListener(new OverlayClickListener(this));
        debugCloseButton.setOnClickListener(new ControlClickListener(this));
        debugText.setOnTouchListener(new PressTouchListener(this));
        debugText.setOnLongClickListener(new DebugTextCopyListener(this, ctx));
        debugText.setMovementMethod(new ScrollingMovementMethod());
        // Created after the caption box and cc608View are found, since the styler is given both
        // views.
        captionStyler = new CaptionStyler(ctx, ccTextLayout, cc608View);
        addView(playerLayout);
        // MATCH_PARENT in both directions makes the inflated layout fill this view, and the
        // alignment rules pin it to the top left and the center.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(CENTER_IN_PARENT);

        playerLayout.setLayoutParams(params);
    }

    public enum ClosedCaptionEdgeType {
        NONE,
        DROP_SHADOW,
        UNIFORM,
    }

    public enum ClosedCaptionSettingType {
        BACKGROUND_COLOR,
        FONT_SIZE,
        FOREGROUND_COLOR,
        TYPE_FACE
    }

    public enum OverlayButtonTypes {
        PLAY,
        PAUSE,
        ERROR
    }

    public enum SwipeEvent {
        SWIPE_DOWN,
        SWIPE_LEFT,
        SWIPE_RIGHT,
        SWIPE_UP
    }

    public enum LogoPosition {
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
    }


    //////////////////////////////////////////////
    // UI Events
    //////////////////////////////////////////////

    final void clearDebugMessages() {
        // Swaps in a new empty list instead of clearing the old one, then empties the view and
        // slides the panel away.
        synchronized (debugMessages) {
            debugMessages = new ArrayList();
        }
        debugText.setText("");
        hideDebugMenu();
    }

    /**
     * Slides the panel left by its width minus 10 over 500 ms; for a 300 px wide panel it moves
     * from 0 to -290. Fill-after is false, so the view snaps back to its own place when the
     * animation ends.
     */
    final void hideDebugMenu() {
        float width = debugArea.getWidth() - 10;
        width = width * -1;
        TranslateAnimation sl = new TranslateAnimation(0.0f, width, 0.0f, 0.0f);
        sl.setDuration(500);
        sl.setFillAfter(false);

        debugArea.startAnimation(sl);
        sl.setAnimationListener(new HideOnAnimationEndListener(this));
    }

    /**
     * Runs the reverse of hideDebugMenu, sliding in from minus (width - 10) to 0. Visibility is
     * set before the animation starts so the panel is drawn while it moves in. For a panel that
     * has not been laid out yet the width is 0, which gives a start offset of +10.
     */
    final void showDebugMenu() {
        float width = debugArea.getWidth() - 10;
        width = width * -1;
        TranslateAnimation sl = new TranslateAnimation(width, 0.0f, 0.0f, 0.0f);
        sl.setDuration(500);
        sl.setFillAfter(false);

        debugArea.setVisibility(View.VISIBLE);
        debugArea.startAnimation(sl);
    }

    /**
     * Clears both caption paths, the plain text box and the 608 decoder screens, and makes the
     * text box backgrounds transparent.
     */
    protected void clearCaptions() {
        ccRawText.setText("");
        ccRawText.setBackgroundColor(Color.TRANSPARENT);
        ccTextLayout.setBackgroundColor(Color.TRANSPARENT);
        cc608Decoder.clearScreens();
    }

    /**
     * Does nothing at all when the type has no icon, which leaves the current type and the
     * visibility as they were.
     */
    protected void setOverlayButtonVisibility(final JalvilixPlayerUI.OverlayButtonTypes iconType, final int visibility) {
        if (overlayButtonIcons[iconType.ordinal()] != null) {
            // The error text is shown only for ERROR with VISIBLE; any other type, or hiding
            // ERROR, hides it.
            if (!(iconType == OverlayButtonTypes.ERROR && visibility == View.VISIBLE)) {
                errorText.setVisibility(View.INVISIBLE);
            } else {
                errorText.setVisibility(View.VISIBLE);
            }
            this.currentOverlayButtonType = iconType;
            overlayButton.setImageDrawable(overlayButtonIcons[iconType.ordinal()]);
            overlayButton.setVisibility(visibility);
            // Keeps the button above the video and captions in the drawing order of this layout.
            overlayButton.bringToFront();
        }
    }

    /**
     * setClosedCaptionVisibitility calls this callback without a null check, so it must be set
     * before that method can send an event.
     */
    protected void setUICallback(final UICallback callback) {
        this.uiCallback = callback;
    }

    /**
     * A null text is ignored. Text longer than one character gets the full caption style. An empty
     * or one-character text only clears the box background, so resetErrorState's "" leaves no
     * visible box.
     */
    protected void setClosedCaptionText(String text) {
        if (text != null) {
            if (text.length() > 1) {
                captionStyler.applyStyle();
            } else {
                ccTextLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            ccRawText.setText(text);
        }
    }

    /**
     * true shows the fullscreen icon, false shows the fullscreen_none icon.
     */
    protected void setFullScreen(final boolean isBig) {
        if (isBig) {
            fullscreenButton.setImageResource(this.fullscreenIcon);
        } else {
            fullscreenButton.setImageResource(this.fullscreenNoneIcon);
        }
    }

    /**
     * Null data is skipped; other bytes go straight to the 608 decoder, which renders into
     * cc608View.
     */
    protected void decodeCaptions(byte[] data) {
        if (data != null) {
            cc608Decoder.decode(data);
        }
    }

    protected boolean isOverlayButtonVisible(OverlayButtonTypes button) {
        // This is true only when the button is shown and the given type was the last one passed to
        // setOverlayButtonVisibility.
        return overlayButton.getVisibility() == View.VISIBLE && button.equals(currentOverlayButtonType);
    }

    /**
     * Prefixes the line with the local time as HH:mm:ss, for example "14:03:22> started", then
     * rebuilds the whole view text from the list with a blank line between entries.
     */
    public void addDebugMessage(String message) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        message = new StringBuilder().append(sdf.format(new Date())).append("> ").append(message).toString();
        StringBuilder fullMessage = new StringBuilder();
        synchronized (debugMessages) {
            debugMessages.add(message);
            // With the default cap of 10, adding an 11th line removes the oldest one. A cap of 0
            // leaves the list empty, so the view shows nothing.
            while (debugMessages.size() > this.maxDebugMessages) {
                debugMessages.remove(0);
            }
            for (String m : (ArrayList<String>) debugMessages) {
                fullMessage.append(new StringBuilder().append(m).append("\n\n").toString());
            }
        }
        debugText.setText(fullMessage.toString());
        debugText.setTextColor(Color.parseColor("#AAAAAA"));
        // getLayout is null before the first layout pass, and then no scroll is applied.
        if (!debugScrollLocked && debugText.getLayout() != null) {
            // getLineTop(lineCount) is the total text height; minus the view height it gives the
            // offset that shows the last line. For example, 900 px of text in a 400 px view
            // scrolls to 500, and text that fits scrolls to the top.
            int scroll = debugText.getLayout().getLineTop(debugText.getLineCount()) - debugText.getHeight();
            if (scroll > 0) {
                debugText.scrollTo(0, scroll);
            } else {
                debugText.scrollTo(0, 0);
            }
        }
    }

    protected JalvilixVideoView getVideoView() {
        return videoView;
    }

    /**
     * Does no work at once: ClearBackgroundTask runs on the main thread 500 ms later, so this may
     * be called from any thread.
     */
    protected void hideBlackScreen() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.postDelayed(new ClearBackgroundTask(this), 500);
    }

    protected void hideSpinningWheel() {
        spinningWheel.setVisibility(INVISIBLE);
    }

    /**
     * Counts as visible when either caption view is visible, so a half-shown state reads as shown.
     */
    protected boolean isClosedCaptionVisible() {
        return ccTextLayout.getVisibility() == View.VISIBLE || cc608View.getVisibility() == View.VISIBLE;
    }

    protected boolean isCaptionLayoutReady() {
        return ccTextLayout != null;
    }

    /**
     * Clears old text first so no stale caption appears when shown. Returns the new state, true
     * when the captions were just shown. If only one of the two views was visible, both end up
     * hidden.
     */
    protected boolean toggleClosedCaptions() {
        clearCaptions();
        if (!isClosedCaptionVisible()) {
            ccTextLayout.setVisibility(View.VISIBLE);
            cc608View.setVisibility(View.VISIBLE);
            return true;
        }
        ccTextLayout.setVisibility(View.INVISIBLE);
        cc608View.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * In spite of its name this moves the caption box to (x, y) and returns nothing, the same as
     * calling setClosedCaptionX and setClosedCaptionY.
     */
    public void getClosedCaptionPosition(float x, float y) {
        ccTextLayout.setX(x);
        ccTextLayout.setY(y);
    }

    public float getClosedCaptionX() {
        return ccTextLayout.getX();
    }

    public float getClosedCaptionY() {
        return ccTextLayout.getY();
    }

    protected void resetErrorState() {
        errorText.setVisibility(View.INVISIBLE);
        // Empties the caption text through setClosedCaptionText, which also makes the box
        // background transparent.
        if (isCaptionLayoutReady()) setClosedCaptionText("");
    }

    protected void showBlackScreen() {
        videoView.setBackgroundColor(Color.BLACK);
    }

    protected void showSpinningWheel() {
        spinningWheel.setIndeterminate(true);
        // The screen is kept on only while the spinner is visible, so hideSpinningWheel also ends
        // this.
        spinningWheel.setKeepScreenOn(true);
        // Raises the spinner above the video and overlay in this layout before showing it.
        spinningWheel.bringToFront();
        spinningWheel.setVisibility(VISIBLE);
    }

    //////////////////////////////////////////////
    // Helper Functions
    //////////////////////////////////////////////

    public void onResume() {
        // Reapplies the stored caption style; the check covers a call made before init has created
        // the styler.
        if (captionStyler != null) captionStyler.applyStyle();
    }

    /**
     * Keeps the 608 view's margins at 10% of this view's size: for 1920 x 1080 the left margin is
     * 192 and the top and bottom margins are 108.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LayoutParams params = (LayoutParams) cc608View.getLayoutParams();
        params.leftMargin = (int) (w * 0.1);
        params.bottomMargin = (int) (h * 0.1);
        params.topMargin = (int) (h * 0.1);
        cc608View.setLayoutParams(params);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setAdFullScreenButtonEnabled(boolean value) {
        this.adFullScreenButtonEnabled = value;
    }

    /**
     * Has no effect unless setAdFullScreenButtonEnabled(true) was called; the log line is written
     * either way.
     */
    public void setAdFullScreenButtonVisibility(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setAdFullScreenButtonVisibility: " + value);
        if (adFullScreenButtonEnabled) {
            fullscreenButton.setVisibility(value);
        }
    }

    public void setChannelLogo(Bitmap logo, LogoPosition position, float scale) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setChannelLogo: ");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) channelLogo.getLayoutParams();
        // The layout params object is reused, so all four alignment rules are removed first;
        // otherwise an old TOP would mix with a new BOTTOM. addRule with 0 removes a rule.
        params.addRule(ALIGN_PARENT_LEFT, 0);
        params.addRule(ALIGN_PARENT_RIGHT, 0);
        params.addRule(ALIGN_PARENT_TOP, 0);
        params.addRule(ALIGN_PARENT_BOTTOM, 0);
        channelLogo.setImageBitmap(logo);
        // With a null position no rule is added, and RelativeLayout places the logo at the top
        // left.
        if (position == LogoPosition.TOP_LEFT) {
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_TOP);
        } else if (position == LogoPosition.TOP_RIGHT) {
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(ALIGN_PARENT_TOP);
        } else if (position == LogoPosition.BOTTOM_LEFT) {
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_BOTTOM);
        } else if (position == LogoPosition.BOTTOM_RIGHT) {
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(ALIGN_PARENT_BOTTOM);
        }
        // Scaling is a drawing transform around the view's pivot, so the layout size and the
        // alignment stay the same.
        channelLogo.setScaleX(scale);
        channelLogo.setScaleY(scale);
        channelLogo.setLayoutParams(params);
        // Setting a logo always makes it visible.
        setChannelLogoVisibility(View.VISIBLE);
    }

    public void setChannelLogoVisibility(int visibility) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setChannelLogoVisibility: " + visibility);
        channelLogo.setVisibility(visibility);
    }

    /**
     * Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for text
     * it cannot parse.
     */
    public void setClosedCaptionBackgroundColor(String value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionBackgroundColor: " + value);
        captionStyler.setBackgroundColor(Color.parseColor(value));
    }

    /**
     * Clamps the percentage to 0..100 and scales it to an 8-bit alpha with integer division, then
     * keeps the current RGB.
     */
    public void setClosedCaptionBackgroundOpacity(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionBackgroundOpacity: " + value);
        if (value > 100) {
            value = 100;
        } else if (value < 0) {
            value = 0;
        }
        // 50 percent gives 12750 / 100 = 127, which is 7F in hex.
        int opacity = (value * 255) / 100;
        int backgroundColor = captionStyler.getBackgroundColor();
        // Masking with 0xFFFFFF drops the old alpha and keeps the red, green and blue bytes.
        int color = backgroundColor & 0xFFFFFF;
        String hexColor = String.format("%06X", color);
        String hexOpacity = String.format("#%02X", opacity);
        // For example, alpha 7F over black 000000 builds "#7F000000", which is parsed back into an
        // ARGB int.
        String hexValue = new StringBuilder().append(hexOpacity).append(hexColor).toString();
        captionStyler.setBackgroundColor(Color.parseColor(hexValue));
    }

    /**
     * The color string is parsed only for DROP_SHADOW and UNIFORM, so with NONE it is not read.
     */
    public void setClosedCaptionEdgeStyle(ClosedCaptionEdgeType type, String color) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionEdgeStyle: " + color);
        if (type == ClosedCaptionEdgeType.NONE) {
            captionStyler.clearEdge();
        } else if (type == ClosedCaptionEdgeType.DROP_SHADOW) {
            captionStyler.setOuterShadowColor(Color.parseColor(color));
        } else if (type == ClosedCaptionEdgeType.UNIFORM) {
            captionStyler.setStrokeColor(Color.parseColor(color));
        }
    }

    public void setClosedCaptionHighlightColor(String value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionHighlightColor: " + value);
        captionStyler.setHighlightColor(Color.parseColor(value));
    }

    /**
     * Uses the same clamp and alpha rebuild as the background opacity setter, applied to the
     * highlight color.
     */
    public void setClosedCaptionHighlightOpacity(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::highlightOpacity: " + value);
        if (value > 100) {
            value = 100;
        } else if (value < 0) {
            value = 0;
        }
        int opacity = (value * 255) / 100;
        int highlightColor = captionStyler.getHighlightColor();
        int color = highlightColor & 0xFFFFFF;
        String hexColor = String.format("%06X", color);
        String hexOpacity = String.format("#%02X", opacity);
        String hexValue = new StringBuilder().append(hexOpacity).append(hexColor).toString();
        captionStyler.setHighlightColor(Color.parseColor(hexValue));
    }

    public void setClosedCaptionTextColor(String value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionTextColor: " + value);

        captionStyler.setTextColor(Color.parseColor(value));
    }

    /**
     * Uses the same clamp and alpha rebuild as the background opacity setter, applied to the text
     * color, so 100 gives alpha FF and 0 gives 00.
     */
    public void setClosedCaptionTextOpacity(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionTextOpacity: " + value);
        if (value > 100) {
            value = 100;
        } else if (value < 0) {
            value = 0;
        }
        int opacity = (value * 255) / 100;
        int textColor = captionStyler.getTextColor();
        int color = textColor & 0xFFFFFF;
        String hexColor = String.format("%06X", color);
        String hexOpacity = String.format("#%02X", opacity);
        String hexValue = new StringBuilder().append(hexOpacity).append(hexColor).toString();
        captionStyler.setTextColor(Color.parseColor(hexValue));
    }

    public void setClosedCaptionTextSize(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionTextSize: " + value);
        captionStyler.setTextSize(value);
    }

    public void setClosedCaptionTypeFace(Typeface font) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionTypeFace: ");
        captionStyler.setTypeface(font);
    }

    public void setClosedCaptionVisibitility(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setClosedCaptionVisibitility: " + value);
        if (value != View.VISIBLE && isClosedCaptionVisible()) {
            ccTextLayout.setVisibility(View.VISIBLE);
            cc608View.setVisibility(View.VISIBLE);
        } else {
            // already in the asked state: nothing changes and no event is sent
            if (isClosedCaptionVisible() || value != View.VISIBLE) {
                return;
            }
            ccTextLayout.setVisibility(View.INVISIBLE);
            cc608View.setVisibility(View.INVISIBLE);
        }
        uiCallback.onUIEvent(UICallback.UIEvent.CC_BUTTON_CLICK, null);
    }

    public void setClosedCaptionX(float value) {
        ccTextLayout.setX(value);
    }

    public void setClosedCaptionY(float value) {
        ccTextLayout.setY(value);
    }

    /**
     * The new cap takes effect on the next addDebugMessage call, which trims the list down to it.
     */
    public void setMaxNumDebugMessages(int value) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setMaxNumDebugMessages: " + value);
        this.maxDebugMessages = value;
    }

    public void setOverlayButtonIcon(OverlayButtonTypes type, Drawable iconVal) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setOverlayButtonIcon: ");
        // A null icon makes setOverlayButtonVisibility ignore this type.
        overlayButtonIcons[type.ordinal()] = iconVal;
    }

    /**
     * The log line records only whether the icon is null. The spinner is switched to indeterminate
     * mode so the drawable is used as its animation.
     */
    public void setProgressBarIcon(Drawable iconVal) {
        AnvtLog.d(TAG, "JalvilixControlBarUI::setCustomProgress: " + (iconVal == null));
        spinningWheel.setIndeterminate(true);
        spinningWheel.setIndeterminateDrawable(iconVal);
    }

    /**
     * Pins both the surface buffer and the measured size of the video view to these pixel values.
     */
    public void setVideoViewSize(int videoWidth, int videoHeight) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::setVideoViewSize: " + videoWidth + " x " + videoHeight);
        videoView.setVideoSize(videoWidth, videoHeight);
    }

    /**
     * Returns early if the context is gone or the bundle is null. Otherwise it updates the shared
     * builder and posts ShowDialogTask to the main looper, which does the displaying.
     */
    public void showMessageDialog(String message, String okText, final Bundle optionsBundle) {
        Context ctx;
        // The weak reference may have been cleared once the context was collected.
        ctx = contextRef.get();
        if (ctx == null) {
            AnvtLog.e(TAG, "showMessageDialog() fails as context is freed");
            return;
        }

        AnvtLog.d(TAG, "JalvilixPlayerUI::showMessageDialog: " + message);

        if (optionsBundle == null) {
            AnvtLog.e(TAG, "Bundle is null for MessageDialog dialog");
            return;
        }

        // Writes into the caller's bundle, so the caller sees the "id" key set to "message"
        // afterwards.
        optionsBundle.putString("id", "message");

        // Only the first call creates the builder and makes its dialogs non-cancelable; later
        // calls reuse that setting.
        if (messageDialogBuilder == null) {
            messageDialogBuilder = new AlertDialog.Builder(ctx);
            messageDialogBuilder.setCancelable(false);
        }
        // Message and positive button are replaced on each call, and the dismiss listener receives
        // this call's bundle.
        messageDialogBuilder.setMessage(message);
        messageDialogBuilder.setPositiveButton(okText, new DialogDismissListener(this, optionsBundle));

        new Handler(Looper.getMainLooper()).post(new ShowDialogTask(this));
        return;
    }

    /**
     * Unlike showMessageDialog there is no context or bundle check here; all of it is passed to
     * YesNoDialogTask on the main looper.
     */
    public void showYesNoDialog(String message, Bundle optionsBundle) {
        AnvtLog.d(TAG, "JalvilixPlayerUI::showYesNoDialog: " + message);

        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new YesNoDialogTask(this, optionsBundle, message));
    }

    /**
     * Visibility decides the direction: a visible panel slides out, any other state slides in.
     */
    public void toggleDebugMenu() {
        AnvtLog.d(TAG, "JalvilixPlayerUI::toggleDebugMenu: " + debugArea.getVisibility());
        if (debugArea.getVisibility() == View.VISIBLE) {
            hideDebugMenu();
        } else {
            showDebugMenu();
        }
    }
}
