/*
 * Draws a compass rose scaled to the view and a needle rotated about the view's centre. Both
 * drawables are loaded lazily from resource ids. Each drawable setter and each size change calls
 * configureBounds, which derives the centre, the scale and the bounds. onDraw then applies the
 * scale and the rotation on a saved canvas, and setRotation turns only the needle.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garsavex.android.bestofberlin.R;

public class MapCompassView extends View {

    private int mCompassNeedleResource = R.drawable.widget_compass_needle;
    private int mCompassRoseResource = R.drawable.widget_compass_rose;

    private int mCenterX = 0;
    private int mCenterY = 0;

    /**
     * Stored in degrees, as Canvas.rotate takes them. setRotation keeps the angle here instead of
     * rotating the whole view.
     */
    private float mRotation = 0.0f;

    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;

    private Drawable mCompassNeedleDrawable;
    private Drawable mCompassRoseDrawable;
    
    public MapCompassView(Context context) {
        super(context);
    }

    public MapCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapCompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // =========================================================================
    // Methods
    // =========================================================================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.configureBounds();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int save;

        // Saving first lets restoreToCount undo both the scale and the rotation, so later drawing
        // on the canvas is unaffected.
        save = canvas.save();

        final Drawable compassRose = this.getCompassRoseDrawable();
        final Drawable compassNeedle = this.getCompassNeedleDrawable();

        if (compassRose != null) {
            canvas.scale(this.mScaleX, this.mScaleY, this.mCenterX, this.mCenterY);
            compassRose.draw(canvas);
        }

        // The rotation is added on top of the scale already on the canvas, so the needle is scaled
        // as well as turned.
        if (compassNeedle != null) {
            canvas.rotate(this.mRotation, this.mCenterX, this.mCenterY);
            compassNeedle.draw(canvas);
        }

        canvas.restoreToCount(save);
    }

    public void configureBounds() {
        final Drawable compassRose = this.getCompassRoseDrawable();
        final Drawable compassNeedle = this.getCompassNeedleDrawable();

        if (compassRose != null && compassNeedle != null) {
            final int viewWidth = this.getWidth();
            final int viewHeight = this.getHeight();

            // Before the first layout both sizes are 0, and returning keeps the old centre and
            // scale instead of computing a zero scale.
            if (viewWidth == 0 && viewHeight == 0) {
                return;
            }

            this.mCenterX = viewWidth / 2;
            this.mCenterY = viewHeight / 2;

            // Example: a 30 by 40 needle has length 51, and a 48 by 48 rose gives a minimum of 51.
            // A 102 by 102 view therefore gets scale 2.0 and centre (51, 51).
            this.mScaleX = viewWidth / (float) this.getSuggestedMinimumWidth();
            this.mScaleY = viewHeight / (float) this.getSuggestedMinimumHeight();

            // Continuing the example, (102 - 48) / 2 = 27, so the rose is centred at 27 to 75 on
            // each axis. The needle gets 36 to 66 across and 31 to 71 down.
            final int innerWidth = (viewWidth - compassRose.getMinimumWidth()) / 2;
            final int innerHeight = (viewHeight - compassRose.getMinimumHeight()) / 2;

            compassRose.setBounds(innerWidth, innerHeight, viewWidth - innerWidth, viewHeight - innerHeight);
            compassNeedle.setBounds(this.mCenterX - compassNeedle.getMinimumWidth() / 2, this.mCenterY
                    - compassNeedle.getMinimumHeight() / 2, this.mCenterX + compassNeedle.getMinimumWidth() / 2,
                    this.mCenterY + compassNeedle.getMinimumHeight() / 2);
        }
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // The needle's diagonal is counted so the needle fits in the view at any rotation.
        final int needleLength = this.getNeedleLength();
        final int roseWidth = this.getCompassRoseDrawable().getMinimumWidth();

        return Math.max(needleLength, roseWidth);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        final int needleLength = this.getNeedleLength();
        final int roseHeight = this.getCompassRoseDrawable().getMinimumHeight();

        return Math.max(needleLength, roseHeight);
    }

    private int getNeedleLength() {
        final Drawable needleDrawable = this.getCompassNeedleDrawable();
        if (needleDrawable == null) {
            return 0;
        }

        final int width = needleDrawable.getMinimumWidth();
        final int height = needleDrawable.getMinimumHeight();

        // This is the needle's diagonal, truncated, plus one: 30 by 40 gives 50 + 1 = 51. With no
        // needle the length is 0.
        return (int) Math.sqrt((width * width) + (height * height)) + 1;
    }

    // =========================================================================
    // Getter / Setter
    // =========================================================================

    public Drawable getCompassNeedleDrawable() {
        if (this.mCompassNeedleDrawable == null) {
            this.setCompassNeedleDrawable(this.getResources().getDrawable(this.mCompassNeedleResource));
        }

        return this.mCompassNeedleDrawable;
    }

    public void setCompassNeedleDrawable(final Drawable pCompassNeedleDrawable) {
        // Detaches the old drawable so it no longer invalidates or schedules work on this view.
        if (this.mCompassNeedleDrawable != null) {
            this.mCompassNeedleDrawable.setCallback(null);
            this.unscheduleDrawable(this.mCompassNeedleDrawable);
        }
        this.mCompassNeedleDrawable = pCompassNeedleDrawable;

        this.configureBounds();
    }

    public void setCompassNeedleResource(final int pCompassNeedleResource) {
        this.mCompassNeedleResource = pCompassNeedleResource;
        // Only the cache is cleared. The getter reloads the drawable through the setter, which
        // also recomputes bounds, the next time onDraw or configureBounds asks for it.
        this.mCompassNeedleDrawable = null;
    }
    
    public void setCompassRoseResource(final int pCompassRoseResource) {
        this.mCompassRoseResource = pCompassRoseResource;
        this.mCompassRoseDrawable = null;
    }

    public Drawable getCompassRoseDrawable() {
        if (this.mCompassRoseDrawable == null) {
            this.setCompassRoseDrawable(this.getResources().getDrawable(this.mCompassRoseResource));
        }

        return this.mCompassRoseDrawable;
    }

    public void setCompassRoseDrawable(final Drawable pCompassRoseDrawable) {
        if (this.mCompassRoseDrawable != null) {
            this.mCompassRoseDrawable.setCallback(null);
            this.unscheduleDrawable(this.mCompassRoseDrawable);
        }
        this.mCompassRoseDrawable = pCompassRoseDrawable;

        this.configureBounds();
    }

    @Override
    public float getRotation() {
        return this.mRotation;
    }

    @Override
    public void setRotation(final float pRotation) {
        this.mRotation = pRotation;
        // invalidate schedules onDraw, which draws the needle at the new angle.
        this.invalidate();
    }
}
