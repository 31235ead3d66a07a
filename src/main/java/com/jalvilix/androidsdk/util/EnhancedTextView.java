/*
 * Draws styled caption text by running TextView's own onDraw several times per frame, with the
 * paint, colour and shadow layer changed between passes. Styling comes from XML in init, or at
 * runtime from addOuterShadow, clearOuterShadows and setStroke, each of which triggers a redraw.
 * Because setTextColor and setShadowLayer inside onDraw would request yet another redraw, the
 * frozen flag makes invalidate and requestLayout do nothing for the length of a frame. onDraw
 * saves and later restores the text colours and the view's own shadow, so every frame starts from
 * the settings the caller made.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvilix.androidsdkcore.R;

import java.util.ArrayList;

/**
 * A TextView that paints outer shadows under its text, a stroke (outline) around it and inner
 * shadows inside it. The caption text view; CaptionStyler sets its edge.
 *
 * XML attributes (styleable EnhancedTextView): ANVinnerShadow{Color,Radius,Dx,Dy} and
 * ANVouterShadow{Color,Radius,Dx,Dy} add one shadow each, ANVtypeface names a font family,
 * ANVforeground is a drawable that fills the glyphs, ANVbackground the view's background, and
 * ANVstroke{Width,Miter,Color,JoinStyle} the stroke.
 */
public class EnhancedTextView extends TextView {

    /**
     * Drawn in the order added, each as a full pass of the text.
     */
    private final ArrayList<Shadow> outerShadows = new ArrayList<Shadow>();
    /**
     * Filled only from XML; each entry costs a view-sized bitmap every frame.
     */
    private final ArrayList<Shadow> innerShadows = new ArrayList<Shadow>();
    /**
     * 0 means no stroke.
     */
    private float strokeWidth = 0;
    private int strokeColor;
    private Paint.Join strokeJoin = Paint.Join.MITER;
    /**
     * Also the default miter limit when the XML gives a stroke width but no miter.
     */
    private float strokeMiter = 4;
    /**
     * Stretched to the view's size each frame and kept only where glyphs are drawn.
     */
    private Drawable glyphForeground;
    /**
     * Set while onDraw switches colours and shadow layers, so those changes do not invalidate the
     * view again.
     */
    private boolean frozen = false;

    /**
     * Equality in same is exact on floats, so values differing only by rounding count as a new
     * shadow.
     */
    private static class Shadow {
        final float r;
        final float dx;
        final float dy;
        final int color;

        Shadow(float r, float dx, float dy, int color) {
            this.r = r;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }

        boolean same(float r, float dx, float dy, int color) {
            return this.r == r && this.dx == dx && this.dy == dy && this.color == color;
        }
    }

    public EnhancedTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EnhancedTextView, defStyle, 0);
        // No duplicate check is needed, because the list is empty while init runs.
        if (a.hasValue(R.styleable.EnhancedTextView_ANVinnerShadowColor)) {
            innerShadows.add(new Shadow(
                    a.getDimension(R.styleable.EnhancedTextView_ANVinnerShadowRadius, 0),
                    a.getDimension(R.styleable.EnhancedTextView_ANVinnerShadowDx, 0),
                    a.getDimension(R.styleable.EnhancedTextView_ANVinnerShadowDy, 0),
                    a.getColor(R.styleable.EnhancedTextView_ANVinnerShadowColor, 0)));
        }
        if (a.hasValue(R.styleable.EnhancedTextView_ANVouterShadowColor)) {
            addOuterShadow(
                    a.getDimension(R.styleable.EnhancedTextView_ANVouterShadowRadius, 0),
                    a.getDimension(R.styleable.EnhancedTextView_ANVouterShadowDx, 0),
                    a.getDimension(R.styleable.EnhancedTextView_ANVouterShadowDy, 0),
                    a.getColor(R.styleable.EnhancedTextView_ANVouterShadowColor, 0));
        }
        if (a.hasValue(R.styleable.EnhancedTextView_ANVtypeface)) {
            // The attribute is a family name handed to Typeface.create in the normal style.
            setTypeface(Typeface.create(a.getString(R.styleable.EnhancedTextView_ANVtypeface), Typeface.NORMAL));
        }
        if (a.hasValue(R.styleable.EnhancedTextView_ANVforeground)) {
            glyphForeground = a.getDrawable(R.styleable.EnhancedTextView_ANVforeground);
        }
        if (a.hasValue(R.styleable.EnhancedTextView_ANVbackground)) {
            setBackground(a.getDrawable(R.styleable.EnhancedTextView_ANVbackground));
        }
        // ANVstrokeJoinStyle's values (ANVmiter 0, ANVround 1, ANVbevel 2) are Paint.Join's ordinals.
        if (a.hasValue(R.styleable.EnhancedTextView_ANVstrokeWidth)) {
            // Without ANVstrokeColor the outline takes the current text colour; the stroke is set
            // only when a width is given.
            setStroke(a.getDimension(R.styleable.EnhancedTextView_ANVstrokeWidth, 0),
                    a.getColor(R.styleable.EnhancedTextView_ANVstrokeColor, getCurrentTextColor()),
                    Paint.Join.values()[a.getInt(R.styleable.EnhancedTextView_ANVstrokeJoinStyle, 0)],
                    a.getFloat(R.styleable.EnhancedTextView_ANVstrokeMiter, strokeMiter));
        }
        a.recycle();
    }

    /**
     * Adds a shadow drawn under the text, offset by dx, dy and blurred by radius r. A shadow equal
     * to one already set is not added again, since the styler re-applies its edge for every
     * caption.
     */
    public void addOuterShadow(float r, float dx, float dy, int color) {
        // Re-adding an equal shadow neither duplicates it nor invalidates the view.
        for (Shadow s : outerShadows) {
            if (s.same(r, dx, dy, color)) {
                return;
            }
        }
        outerShadows.add(new Shadow(r, dx, dy, color));
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        invalidate();
    }

    /**
     * Outlines the glyphs with a stroke of the given width (0 removes it), colour, corner join and
     * miter limit.
     */
    public void setStroke(float width, int color, Paint.Join join, float miter) {
        strokeWidth = width;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
        invalidate();
    }

    /**
     * As the four-argument form, with mitered corners and Paint's default miter limit of 4.
     */
    public void setStroke(float width, int color) {
        setStroke(width, color, Paint.Join.MITER, 4);
    }

    @Override
    public void invalidate() {
        // Inside onDraw this swallows the redraw that setTextColor and setShadowLayer would
        // request, which would otherwise schedule frame after frame.
        if (!frozen) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!frozen) {
            super.requestLayout();
        }
    }

    /**
     * Paints in passes: each outer shadow, then the stroke, then the text fill (through the
     * foreground drawable when one is set), then the inner shadows.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        frozen = true;
        TextPaint paint = getPaint();
        // The colour list and shadow taken here are what the passes below restore.
        ColorStateList textColors = getTextColors();
        float shadowRadius = getShadowRadius();
        float shadowDx = getShadowDx();
        float shadowDy = getShadowDy();
        int shadowColor = getShadowColor();

        for (Shadow s : outerShadows) {
            // Each pass paints the whole text with this shadow; the fill pass later paints over
            // these glyphs, leaving the shadow showing around them.
            setShadowLayer(s.r, s.dx, s.dy, s.color);
            super.onDraw(canvas);
        }
        setShadowLayer(0, 0, 0, 0);

        if (strokeWidth > 0) {
            // Paint strokes are centred on the glyph outline, so the fill pass drawn next covers
            // the inner half and the outline shows outside the glyphs. Style and colours are set
            // back before that pass.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(strokeJoin);
            paint.setStrokeMiter(strokeMiter);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
        }

        // The view's own shadow belongs to the fill pass only.
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out skips the
        // foreground.
        if (glyphForeground != null && getWidth() > 0 && getHeight() > 0) {
            // The glyphs are drawn into a layer, and the foreground is kept only where they are.
            int saved = canvas.saveLayer(getScrollX(), getScrollY(), getScrollX() + getWidth(),
                    getScrollY() + getHeight(), null);
            super.onDraw(canvas);
            Paint fill = new Paint();
            // SRC_IN keeps the foreground's pixels only where the layer already has glyph alpha,
            // and restoreToCount then composites the layer onto the canvas. The layer and bitmap
            // sit at the scroll offset because TextView draws in scrolled coordinates.
            fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // A new bitmap of the foreground is made on every frame.
            canvas.drawBitmap(drawableBitmap(glyphForeground), getScrollX(), getScrollY(), fill);
            canvas.restoreToCount(saved);
        } else {
            super.onDraw(canvas);
        }

        if (!innerShadows.isEmpty() && getWidth() > 0 && getHeight() > 0) {
            drawInnerShadows(canvas, paint, textColors);
        }
        frozen = false;
    }

    /**
     * An inner shadow is the glyphs in the shadow colour, less a copy shifted by dx, dy and
     * blurred by r, so it lines the edges that face away from the shift.
     */
    private void drawInnerShadows(Canvas canvas, TextPaint paint, ColorStateList textColors) {
        for (Shadow s : innerShadows) {
            // The translate undoes the scroll, so the glyphs land at the bitmap's origin, and the
            // bitmap is drawn back at the scroll offset.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(bitmap);
            shadowCanvas.translate(-getScrollX(), -getScrollY());
            setTextColor(s.color);
            super.onDraw(shadowCanvas);

            // DST_OUT erases the bitmap wherever the shifted copy has alpha. With dx 2 and dy 2
            // the copy moves down and right, leaving a rim two pixels deep along the glyphs' top
            // and left edges, softened by the blur.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            if (s.r > 0) {
                // No mask filter at r 0, so the erasing copy has hard edges.
                paint.setMaskFilter(new BlurMaskFilter(s.r, BlurMaskFilter.Blur.NORMAL));
            }
            shadowCanvas.translate(s.dx, s.dy);
            super.onDraw(shadowCanvas);
            // The paint is shared by all passes, so the erase settings must be cleared before the
            // next shadow and the next frame.
            paint.setXfermode(null);
            paint.setMaskFilter(null);

            canvas.drawBitmap(bitmap, getScrollX(), getScrollY(), null);
            // Recycled as soon as it is drawn, since one is made per shadow per frame.
            bitmap.recycle();
        }
        setTextColor(textColors);
    }

    private Bitmap drawableBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The drawable is stretched to the view's bounds, whatever its intrinsic size.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
