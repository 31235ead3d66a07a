package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.util.EnhancedTextView;

/**
 * 
 * Controls styles for captions. Call the constructor on the UI thread.
 * 
 * 
 */
@SuppressLint("NewApi")
class CaptionStyler {
	/**
	 * Loaded only on API 19 and up. Below that they stay null, and isCaptionStyleEnabled checks
	 * the version before touching them.
	 */
	private CaptioningManager captioningManager;
	private CaptioningManager.CaptionStyle captionStyle;
	private Context context;
	private RelativeLayout captionContainer;
	private Typeface typeface = null;
	/**
	 * Defaults used when system styling is off or a value is overridden. textSize is applied in sp
	 * on the caption text.
	 */
	private int textSize = 20;
	private int backgroundColor = Color.BLACK;
	private int shadowColor = 0;
	private int strokeColor = 0;
	private int textColor = Color.WHITE;
	private int highlightColor = 0;
	/**
	 * Once set, an override flag is never cleared, so that attribute ignores the system style from
	 * then on.
	 */
	private boolean typefaceOverridden = false;
	private boolean textSizeOverridden = false;
	private boolean textColorOverridden = false;
	private boolean backgroundOverridden = false;
	/**
	 * The shadow, stroke and cleared-edge flags are kept mutually exclusive: each setter turns one
	 * on and the others off.
	 */
	private boolean shadowEnabled = false;
	private boolean strokeEnabled = false;
	private boolean highlightOverridden = false;
	private boolean edgeCleared = false;
	private JalvilixCC608UI cc608View;

	/**
	 * Constructor for the CaptionStyler. Call this on the UI thread.
	 * 
	 * @param captionContainer
	 *            Container whose first child shows captions.
	 * @param cc608View
	 *            This view is used for CEA-608 captions.
	 */
	public CaptionStyler(Context context, RelativeLayout captionContainer,
			JalvilixCC608UI cc608View) {
		this.context = context;
		// Must run before applyStyle, which queries the captioning manager on API 19 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			loadSystemCaptionStyle();
		}
		// Both views must be set before applyStyle, which writes to them.
		this.captionContainer = captionContainer;
		this.cc608View = cc608View;
		applyStyle();
	}

	/**
	 * @return True if system captioning is available and enabled.
	 */
	private boolean isCaptionStyleEnabled() {
		// The version check comes first, so a null captioningManager below API 19 is never
		// dereferenced.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& captioningManager.isEnabled();
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	/**
	 * Overrides the system background color with a custom color and applies the
	 * change.
	 */
	protected void setBackgroundColor(int backgroundColor) {
		// Records the override and restyles immediately, so call it on the UI thread.
		this.backgroundColor = backgroundColor;
		this.backgroundOverridden = true;
		applyStyle();
	}

	/**
	 * Overrides the system typeface with a custom typeface and applies the
	 * change.
	 */
	protected void setTypeface(Typeface typeFace) {
		this.typeface = typeFace;
		this.typefaceOverridden = true;
		applyStyle();
	}

	public int getTextColor() {
		return this.textColor;
	}

	/**
	 * Sets the text color to a custom color and applies the change.
	 */
	protected void setTextColor(int textColor) {
		this.textColor = textColor;
		this.textColorOverridden = true;
		applyStyle();
	}

	public int getHighlightColor() {
		return this.highlightColor;
	}

	/**
	 * Sets the text size to a custom text size and applies the change.
	 */
	protected void setTextSize(int textSize) {
		this.textSize = textSize;
		this.textSizeOverridden = true;
		applyStyle();
	}

	/**
	 * Calls the appropriate styling function. This must be run on the UI thread.
	 */
	public void applyStyle() {
		// For each attribute, an override wins, then the system style if enabled, then the field
		// default.
		if (!typefaceOverridden && isCaptionStyleEnabled()) {
			((EnhancedTextView) captionContainer.getChildAt(0))
					.setTypeface(captionStyle.getTypeface());
			cc608View.setTypeface(captionStyle.getTypeface());
		} else {
			((EnhancedTextView) captionContainer.getChildAt(0))
					.setTypeface(this.typeface);
			cc608View.setTypeface(this.typeface);
		}

		if (!textSizeOverridden && isCaptionStyleEnabled()) {
			float scaleFactor = this.captioningManager.getFontScale();
			// Maps font scale to appearance: at least 1.5 gives Large, exactly 1 gives Medium, and
			// anything else gives Small. For example, 1.25 or 0.85 gives Small.
			if (scaleFactor >= 1.5) {
				((EnhancedTextView) captionContainer.getChildAt(0)).setTextAppearance(
						context, android.R.style.TextAppearance_Large);
				cc608View.setTextAppearance(android.R.style.TextAppearance_Large);
			} else {
				if (scaleFactor == 1) {
					((EnhancedTextView) captionContainer.getChildAt(0))
							.setTextAppearance(context,
									android.R.style.TextAppearance_Medium);
					cc608View.setTextAppearance(android.R.style.TextAppearance_Medium); 
				} else {
					((EnhancedTextView) captionContainer.getChildAt(0))
							.setTextAppearance(context,
									android.R.style.TextAppearance_Small);
							cc608View.setTextAppearance(android.R.style.TextAppearance_Small);
				}
			}
		} else {
			((EnhancedTextView) captionContainer.getChildAt(0)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, textSize);
			cc608View.setTextSize(textSize);
		}

		if (!textColorOverridden && isCaptionStyleEnabled()) {
			((EnhancedTextView) captionContainer.getChildAt(0))
					.setTextColor(captionStyle.foregroundColor);
			cc608View.setTextColor(captionStyle.foregroundColor);
		} else {
			((EnhancedTextView) captionContainer.getChildAt(0))
					.setTextColor(textColor);
			cc608View.setTextColor(textColor);
		}

		// The background goes on the container, not the text child. The text child's background
		// carries the highlight color.
		if (!backgroundOverridden && isCaptionStyleEnabled()) {
			captionContainer.setBackgroundColor(captionStyle.backgroundColor);
			cc608View.setBackgroundColor(captionStyle.backgroundColor);
		} else {
			captionContainer.setBackgroundColor(backgroundColor);
			cc608View.setBackgroundColor(backgroundColor);
		}
		// When the system style is enabled and no highlight is set, the previous highlight is left
		// in place.
		if (highlightOverridden || !isCaptionStyleEnabled()) {
			((EnhancedTextView) captionContainer.getChildAt(0)).
					setBackgroundColor(this.highlightColor);
			cc608View.setHighlightColor(this.highlightColor);
		}

		// Apply the edge last.
		if (shadowEnabled) {
			((EnhancedTextView) captionContainer.getChildAt(0)).clearOuterShadows();
			((EnhancedTextView) captionContainer.getChildAt(0)).setStroke(0f, getTextColor());
			((EnhancedTextView) captionContainer.getChildAt(0))
					.addOuterShadow(1f, 2f, -2f, this.shadowColor);
			// Edge precedence: shadow, then stroke, then a cleared edge, then the system edge
			// type, and otherwise no edge.
			cc608View.clearOuterShadows();
			cc608View.setStroke(0, getTextColor());
			cc608View.addOuterShadow(1, 2, -2, this.shadowColor);
		} else if (strokeEnabled) {
			((EnhancedTextView) captionContainer.getChildAt(0)).clearOuterShadows();
			((EnhancedTextView) captionContainer.getChildAt(0)).setStroke(1f,
					this.strokeColor, Paint.Join.BEVEL, 0);
			cc608View.clearOuterShadows();
			cc608View.setStroke(1, this.strokeColor, Paint.Join.BEVEL, 0);
		} else if (edgeCleared) {
			((EnhancedTextView) captionContainer.getChildAt(0))
					.clearOuterShadows();
			((EnhancedTextView) captionContainer.getChildAt(0)).setStroke(0f,
					getTextColor());
			cc608View.clearOuterShadows();
			cc608View.setStroke(0, getTextColor());
		} else if (isCaptionStyleEnabled()) { // Edge type is defined by system
												// here.
			if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_NONE) {
				((EnhancedTextView) captionContainer.getChildAt(0))
						.clearOuterShadows();
				((EnhancedTextView) captionContainer.getChildAt(0)).setStroke(
						0f, getTextColor());
				cc608View.clearOuterShadows();
				cc608View.setStroke(0, captionStyle.foregroundColor);

			} else if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW) {
				((EnhancedTextView) captionContainer.getChildAt(0)).
						addOuterShadow(1f, 2f, -2f, captionStyle.edgeColor);
				cc608View.addOuterShadow(1, 2, -2, captionStyle.edgeColor);
			} else if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE) {
				((EnhancedTextView) captionContainer.getChildAt(0)).setStroke(
						1f, captionStyle.edgeColor, Paint.Join.BEVEL, 0);
				// System edge types other than none, drop shadow and outline leave the current
				// edge on both views unchanged.
				cc608View.setStroke(1, captionStyle.edgeColor, Paint.Join.BEVEL, 0);
			}
		} else { // Caption styling is not enabled and there's no stroke or
					// shadow, so edge is empty.
			((EnhancedTextView) captionContainer.getChildAt(0))
					.clearOuterShadows();
			((EnhancedTextView) captionContainer.getChildAt(0)).setStroke(0f,
					getTextColor());
			cc608View.clearOuterShadows();
			cc608View.setStroke(0, getTextColor());
		}
		
		// Invalidated after all properties are set, so each view redraws once with the full style.
		captionContainer.invalidate();
		captionContainer.getChildAt(0).invalidate();
		cc608View.invalidate();
	}

	/**
	 * Sets the highlight (background) color of captions to the specified color
	 * and applies the change.
	 */
	protected void setHighlightColor(int color) {
		this.highlightColor = color;
		this.highlightOverridden = true;
		applyStyle();
	}
	
	/**
	 * Removes the edge from captions and applies the change.
	 */
	protected void clearEdge() {
		this.shadowEnabled = false;
		this.strokeEnabled = false;
		// A cleared edge also takes precedence over the system edge type.
		this.edgeCleared = true;
		applyStyle();
	}

	/**
	 * Sets the outer shadow color of captions to the specified color and
	 * applies the change.
	 */
	protected void setOuterShadowColor(int color) {
		this.shadowColor = color;
		this.shadowEnabled = true;
		this.edgeCleared = false;
		this.strokeEnabled = false;
		applyStyle();
	}

	/**
	 * Call this on the UI thread.
	 */
	protected void loadSystemCaptionStyle() {
		captioningManager = (CaptioningManager) context
				.getSystemService(Context.CAPTIONING_SERVICE);
		// The style is kept in a field and only refreshed when this method runs again. isEnabled
		// is still queried live.
		captionStyle = captioningManager.getUserStyle();
	}

	/**
	 * Outlines existing text with a specified color.
	 */
	protected void setStrokeColor(int color) {
		this.strokeColor = color;
		this.strokeEnabled = true;
		this.edgeCleared = false;
		this.shadowEnabled = false;
		applyStyle();
	}
}
