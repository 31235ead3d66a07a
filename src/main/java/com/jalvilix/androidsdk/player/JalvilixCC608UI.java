/*
 * Builds a closed-caption grid by inflating closed_caption_608 into itself and looking up its 16
 * row containers and 15 text rows by id, top to bottom. A caption decoder writes into the rows it
 * gets from getRows and getLayouts. The styling methods apply one setting to all 15 text rows in a
 * loop, so the rows always look alike. All three constructors run the same init, so the arrays
 * exist however the view is created.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.util.EnhancedTextView;
import com.jalvilix.androidsdkcore.R;

/**
 * The CEA-608 caption grid: a column of rows from the closed_caption_608 layout, into which
 * Cc608Decoder writes. Each styling call is applied to every row.
 */
public class JalvilixCC608UI extends RelativeLayout {

    /**
     * row_0 to row_14 hold the caption rows; row_15 closes the column and holds no text.
     */
    private static final int[] ROW_LAYOUT_IDS = {R.id.row_0, R.id.row_1, R.id.row_2, R.id.row_3,
            R.id.row_4, R.id.row_5, R.id.row_6, R.id.row_7, R.id.row_8, R.id.row_9, R.id.row_10,
            R.id.row_11, R.id.row_12, R.id.row_13, R.id.row_14, R.id.row_15};
    /**
     * Index i names the text of row i; there is no row_15_text.
     */
    private static final int[] ROW_TEXT_IDS = {R.id.row_0_text, R.id.row_1_text, R.id.row_2_text,
            R.id.row_3_text, R.id.row_4_text, R.id.row_5_text, R.id.row_6_text, R.id.row_7_text,
            R.id.row_8_text, R.id.row_9_text, R.id.row_10_text, R.id.row_11_text, R.id.row_12_text,
            R.id.row_13_text, R.id.row_14_text};

    private LinearLayout parentLayout;
    private RelativeLayout[] layouts;
    private EnhancedTextView[] rows;

    public JalvilixCC608UI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated with attachToRoot false and then added, so inflate returns the LinearLayout
        // itself, not this RelativeLayout, and that view can be kept as parentLayout.
        parentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.closed_caption_608, this, false);
        addView(parentLayout);
        layouts = new RelativeLayout[ROW_LAYOUT_IDS.length];
        for (int i = 0; i < ROW_LAYOUT_IDS.length; i++) {
            // The cast expects each id to be a RelativeLayout in the layout; any other view type
            // there fails with ClassCastException during construction.
            layouts[i] = (RelativeLayout) parentLayout.findViewById(ROW_LAYOUT_IDS[i]);
        }
        rows = new EnhancedTextView[ROW_TEXT_IDS.length];
        for (int i = 0; i < ROW_TEXT_IDS.length; i++) {
            // The rows are typed as EnhancedTextView so the shadow and stroke methods can reach
            // every row.
            rows[i] = (EnhancedTextView) parentLayout.findViewById(ROW_TEXT_IDS[i]);
        }
    }

    /**
     * The LinearLayout whose direct children are the row layouts.
     */
    public LinearLayout getParentLayout() {
        return parentLayout;
    }

    /**
     * The 16 row layouts, top to bottom.
     */
    public RelativeLayout[] getLayouts() {
        return layouts;
    }

    /**
     * The 15 text rows, top to bottom.
     */
    public TextView[] getRows() {
        // The field itself is returned, not a copy, so callers write straight into the live rows.
        return rows;
    }

    public void setTypeface(Typeface typeface) {
        for (TextView row : rows) {
            row.setTypeface(typeface);
        }
    }

    /**
     * Applies a text appearance style such as android.R.style.TextAppearance_Medium.
     */
    public void setTextAppearance(int resId) {
        for (TextView row : rows) {
            // Each row looks the style up through this view's context.
            row.setTextAppearance(getContext(), resId);
        }
    }

    /**
     * The size is in sp.
     */
    public void setTextSize(float size) {
        for (TextView row : rows) {
            row.setTextSize(size);
        }
    }

    public void setTextColor(int color) {
        for (TextView row : rows) {
            row.setTextColor(color);
        }
    }

    /**
     * The highlight is the colour behind each row's text, as the caption text view's background
     * is.
     */
    public void setHighlightColor(int color) {
        // This sets each row's whole background and not a span behind the glyphs, so the colour
        // fills the full row view.
        for (TextView row : rows) {
            row.setBackgroundColor(color);
        }
    }

    public void addOuterShadow(float r, float dx, float dy, int color) {
        for (EnhancedTextView row : rows) {
            row.addOuterShadow(r, dx, dy, color);
        }
    }

    public void clearOuterShadows() {
        for (EnhancedTextView row : rows) {
            row.clearOuterShadows();
        }
    }

    public void setStroke(float width, int color, Paint.Join join, float miter) {
        for (EnhancedTextView row : rows) {
            row.setStroke(width, color, join, miter);
        }
    }

    /**
     * The two-argument form leaves the join and the miter to EnhancedTextView.
     */
    public void setStroke(float width, int color) {
        for (EnhancedTextView row : rows) {
            row.setStroke(width, color);
        }
    }
}
