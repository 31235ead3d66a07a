/*
 * Holds closed-caption decoder state for one channel and two caption screens, a displayed one and
 * a hidden one, each a grid of 15 rows by 129 characters. Both screens write into the same row
 * layouts and text views, but only an enabled screen renders. Rendering posts the trimmed row text
 * to the UI thread through UpdateRunnable, which in turn adjusts row visibility and layout
 * weights. setActive switches the displayed screen on or off and keeps the hidden one off.
 */
package com.jalvilix.androidsdk.player.caption;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionState {
	private static final String TAG = CaptionState.class.getSimpleName();
	protected int cursorRow = 0;
	protected int rowCount = 14;
	protected int mode;
	protected int style;
	protected int channel;
	protected boolean visible;
	/**
	 * Decoder state: text pairs are dropped while ignoring is set; the last control pair is kept so
	 * that its immediate repeat is dropped; rollUpRows is the roll-up depth (2 to 4).
	 */
	protected boolean ignoring;
	protected int lastControl1;
	protected int lastControl2;
	protected int rollUpRows;
	
	private int channelId;

	protected CaptionScreen displayedScreen;
	protected CaptionScreen hiddenScreen;
	private StringBuilder textBuffer;
	
	/**
	 * rowLayouts and textViews need at least 15 entries. Both screens share them; displayedScreen
	 * starts rendering and hiddenScreen does not.
	 */
	public CaptionState(Activity activity, int channelId, LinearLayout layout, RelativeLayout[] rowLayouts, TextView[] textViews) {
		super();
		this.channelId = channelId;
		displayedScreen = new CaptionScreen(activity, layout, rowLayouts, textViews, true);
		hiddenScreen = new CaptionScreen(activity, layout, rowLayouts, textViews, false);
		textBuffer = new StringBuilder();
	}
	
	public int getChannelId() { return channelId; }

	/**
	 * Both screens draw into the same views, so hiddenScreen is always switched off.
	 */
	public void setActive(boolean enabled) {
		displayedScreen.setActive(enabled);
		hiddenScreen.setActive(false);
	}
	
	protected class CaptionScreen {
		private final String tag = CaptionScreen.class.getSimpleName();
		/**
		 * The 15 rows match the constructor and setActive loops over 15 views; writeChar drops
		 * writes outside this grid.
		 */
		private char[][] cells = new char[15][129];
		private String[] rowTexts = new String[15];
		private Activity activity;
		private LinearLayout layout;
		TextView[] views;
		RelativeLayout[] layouts;
		float[] rowWeights = new float[15];
		private boolean enabled;

		protected CaptionScreen(Activity activity, LinearLayout layout, RelativeLayout[] rowLayouts, TextView[] textViews, boolean enabled) {
			super();
			this.activity = activity;
			this.layout = layout;
			this.views = textViews;
			this.layouts = rowLayouts;
			this.enabled = enabled;

			for (int i = 0; i < rowTexts.length; ++i) {
				rowTexts[i] = "";
				rowLayouts[i].setVisibility(View.INVISIBLE);
				rowWeights[i] = 2.0f;
			}
			updateLayoutWeights();
		}

		private void resetOnUiThread() {
			activity.runOnUiThread(new ClearRunnable(this));
		}

		/**
		 * Empty rows have weight 2, and UpdateRunnable sets a row to weight 0 with wrap-content
		 * height once it has text, so text rows take their own height and empty rows share what is
		 * left. Example: with 3 text rows the weight sum is 24, and each empty row gets 2/24 of
		 * the leftover space.
		 */
		final void updateLayoutWeights() {
			float totalWeight = 0.0f;
			for (int i = 0; i < rowWeights.length; ++i) {
				LayoutParams params = (LayoutParams) layouts[i].getLayoutParams();
				
				params.height = 0;
				params.weight = rowWeights[i];
				if (rowWeights[i] == 0.0f)
					params.height = LayoutParams.WRAP_CONTENT;

				totalWeight += rowWeights[i];
				layouts[i].setLayoutParams(params);
			}

			layout.setWeightSum(totalWeight);
			layout.invalidate();
		}
		
		private void renderRow(final int row) {
			// textBuffer belongs to CaptionState, so both screens reuse the one builder.
			if (textBuffer.length() > 0) {
				textBuffer.delete(0, textBuffer.length());
			}
			char[] chars = cells[row];
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '\0') {
					textBuffer.append('\0');
				} else {
					textBuffer.append(chars[i]);
				}
			}
			// trim strips the NUL padding at both ends because NUL sorts below a space; an all-NUL
			// row becomes an empty string.
			rowTexts[row] = textBuffer.toString().trim();
			// The text is passed as a fixed string, so later cell writes do not change what this
			// runnable shows.
			activity.runOnUiThread( new UpdateRunnable(this, row, rowTexts[row]));
		}

		protected void clear() {
			for (int i = 0; i < rowTexts.length; i++) {
				clearRow(i);
			}
		}

		protected void clearRow(int row) {
			char[] chars = cells[row];
			for (int i = 0; i < chars.length; i++)
				chars[i] = '\0';
			rowTexts[row] = "";
			if (enabled) {
				renderRow(row);
			}
		}

		protected void writeChar(int row, int position, char c) {
			// Rows or columns out of range are ignored without error.
			if (row < 0 || row >= cells.length || position < 0 || position >= cells[row].length) {
				return;
			}
			cells[row][position] = c;
			if (enabled) {
				renderRow(row);
			}
		}
		
		protected void writeText(int row, String textBlock) {
			char[] chars = cells[row];
			for (int i = 0; i < chars.length; i++) {
				// Appends at the first NUL cell and cuts the text off at the end of the row, so a
				// full row gets nothing. Example: with 5 cells in use, hello fills cells 5 to 9.
				if (chars[i] == '\0') {
					for (int j = 0; j < textBlock.length() && i + j < chars.length; j++) {
						chars[i + j] = textBlock.charAt(j);
					}
					break;
				}
			}
			if (enabled) {
				renderRow(row);
			}
		}
		
		/**
		 * Turns rendering on or off. When turned on, all rows are rendered;
		 * when turned off, the rows are cleared on the UI thread.
		 */
		protected void setActive(boolean enabled) {
			this.enabled = enabled;
			if (enabled) {
				for (int i = 0; i < 15; i++) {
					 renderRow(i);
				}
			}
			else
				resetOnUiThread();
		}
		
		/**
		 * Moves a row up by one: the row above is cleared and then given this row's last rendered
		 * text, while the source row itself is left as it is.
		 */
		protected void scrollRow(int row) {
			clearRow(row - 1);
			writeText(row - 1, rowTexts[row]);
		}
		
	}
	
}
