/*
 * Draws each point of interest as an icon with a leader line and a slanted name-and-distance
 * label, and hit-tests taps against the same shapes. drawPoi scales the label by distance and
 * stacks overlapping labels by an offset. It also stores the observer, sector size and per-POI
 * offset, which withinPoi reuses, so withinPoi returns false until drawPoi has run once. Focus and
 * selection colors apply only when showFocus is set, which nothing in the class changes, so
 * bubbles are white with black text.
 */
package com.garsavex.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Observer;
import at.velrelia.ar.renderer.PoiRenderer;
import at.velrelia.geometry.PointUtils;

import com.garsavex.helpers.ViewHelper;

import java.text.NumberFormat;
import java.util.WeakHashMap;

public class PoiDrawableRenderer implements PoiRenderer {
    protected int focusedColor = Color.BLACK;
    protected int selectedColor = Color.rgb(81, 112, 160);

    protected static final NumberFormat format = NumberFormat.getNumberInstance();
    static {
        format.setMaximumFractionDigits(1);
    }

    protected Bitmap icon;

    protected boolean isMetrics = true;

    /**
     * Last stacking offset drawn for each POI, read back by withinPoi. Weak keys let POIs dropped
     * elsewhere be released.
     */
    protected WeakHashMap<ARGeoObject, Integer> offsets = new WeakHashMap<>();

    private boolean showFocus = false;
    protected Observer observer;
    protected float sectorSize;
    protected int minLineOfSight;

    protected float textSizePeakLabel = 15.0f;
    protected float textSizeDistance = 12.0f;
    protected static final int LABEL_OFFSET = 30;
    protected static double ALPHA = Math.PI / 3;
    protected static double ALPHA1 = ALPHA / 2;

    public PoiDrawableRenderer(Context context, BitmapDrawable drawable) {
        icon = drawable.getBitmap();
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Density is floored at 1, so text never shrinks below the base sizes on low-density
        // screens.
        float scalefactor = display.density >= 1.0f ? display.density : 1.0f;

        textSizeDistance *= scalefactor;
        textSizePeakLabel *= scalefactor;
    }

    @Override
    public synchronized void drawPoi(Canvas canvas, ARGeoObject poi, boolean highlight, boolean focused, int lineOfSight, int maxLineOfSight, int minLineOfSight, Observer observer, int offset) {

        Rect r = new Rect();

        double distance = poi.getDistanceToObserver(observer.positionInVector());

        String text = poi.getName() + " (" + ViewHelper.distanceStringRepresentation((float) distance) + ")";

        Paint p = new Paint();

        // compute poi view size
        this.observer = observer;
        this.sectorSize = maxLineOfSight - minLineOfSight;
        this.minLineOfSight = minLineOfSight;

        // Scale falls linearly from 1 at minLineOfSight to 0.7 at maxLineOfSight and is clamped to
        // that range. Example: min 0, max 1000 and distance 500 give 500/1000 * 0.3 + 0.7 = 0.85.
        // Expects max above min.
        float scale = (float) ((sectorSize - (float) (distance - minLineOfSight)) / sectorSize * 0.3 + 0.7);
        if (scale < 0.7)
            scale = 0.7f;
        if (scale > 1)
            scale = 1f;

        // Drawing is relative to the canvas origin, which the icon is centred on horizontally. The
        // save here and the restore at the end keep the scale, translate and rotate from carrying
        // over to the next POI.
        canvas.save();

        if (scale != 1)
            canvas.scale(scale, scale);

        // draw distance if poi is focused
        p.setTextSize(textSizeDistance);
        p.setColor(Color.BLACK);

        if (focused) {
            String t = ViewHelper.distanceStringRepresentation((float) distance);
            canvas.drawText(t, -icon.getWidth() / 2, 12, p);
        }

        // draw bubble
        {
            p.setTextSize(textSizePeakLabel);
            p.getTextBounds(text, 0, text.length(), r);
            p.setAntiAlias(true);
            // Pads the text bounds by 6 pixels, then moves the box 21 up, 40 right and up by half
            // its height.
            r.inset(-6, -6);
            r.offset(0, -21);
            r.offset(40, -r.height() / 2);
            RectF f = new RectF(r);
            canvas.drawBitmap(icon, -icon.getWidth() / 2, -21, p);

            Paint bubble = new Paint();
            bubble.setAntiAlias(true);
            if(showFocus) {
                if (highlight) {
                    bubble.setColor(selectedColor);
                } else {
                    if (focused) {
                        bubble.setColor(focusedColor);
                    } else {
                        bubble.setColor(Color.WHITE);
                    }
                }
            } else {
                bubble.setColor(Color.WHITE);
            }

            Paint arrow = new Paint();
            arrow.setStrokeWidth(6.0f);
            arrow.setAntiAlias(true);
            arrow.setColor(Color.LTGRAY);
            p.setColor(Color.BLACK);
            p.setStrokeWidth(2.0f);

            // Dividing by scale keeps the stack spacing at 30 screen pixels per level under the
            // canvas scale. Offset 1 gives no lift; offset 3 at scale 0.75 gives 2 * 30 / 0.75 =
            // 80 canvas units, which is 60 pixels.
            float currentOffset = (offset - 1) * LABEL_OFFSET / scale;

            // The thick gray line is drawn first and the thin black one over it, giving an
            // outlined leader that rises from the icon and bends right at its top.
            canvas.drawLine(0, -icon.getHeight() - 1, 0, -icon.getHeight() - 16 - currentOffset, arrow);
            canvas.drawLine(0, -icon.getHeight() - 16 - currentOffset, 9, -icon.getHeight() - 15 - 16 - currentOffset, arrow);

            canvas.drawLine(0, -icon.getHeight() - 2, 0, -icon.getHeight() - 16 - currentOffset, p);
            canvas.drawLine(0, -icon.getHeight() - 16 - currentOffset, 8, -icon.getHeight() - 15 - 15 - currentOffset, p);

            canvas.translate(0, -currentOffset);
            // Rotates the label 60 degrees counter-clockwise about a point 35 left of its
            // lower-left corner, so it slants upward from the end of the line.
            canvas.rotate(-60, f.left - 35, f.bottom);
            canvas.drawRoundRect(f, 3, 3, bubble);

            if(showFocus) {
                if (highlight) {
                    p.setColor(Color.WHITE);
                } else {
                    if (focused) {
                        p.setColor(Color.WHITE);
                    } else {
                        p.setColor(Color.BLACK);
                    }
                }
            } else {
                p.setColor(Color.BLACK);
            }
            canvas.drawText(text, f.left + 3, f.bottom - 6, p);
        }

        offsets.put(poi, offset);
        if (canvas.getSaveCount() > 0) {
            canvas.restore();
        }
    }

    @Override
    public boolean withinPoi(float x, float y, ARGeoObject poi, float poi_x, float poi_y) {

        if (poi != null && observer != null) {
            int width = icon.getWidth();
            int height = icon.getHeight();
            int currentOffset = 1;
            double distance = poi.getDistanceToObserver(observer.positionInVector());

            RectF r = new RectF(poi_x, poi_y, poi_x + width, poi_y + height);
            // First checks the icon area, enlarged by 10 pixels on each side.
            r.offset(-15, -21);
            r.inset(-10, -10);

            if (r.contains(x, y)) {
                return true;
            } else {
                if (offsets.containsKey(poi)) {
                    currentOffset = offsets.get(poi);
                }

                String text;
                // The label is rebuilt here from whole meters or feet (3.280839 feet per meter).
                // It uses text 3 points larger and 20 pixels of padding, so the tap box differs
                // from the drawn label.
                if (isMetrics) {
                    text = poi.getName() + " (" + (int) distance + "m)";
                } else {
                    text = poi.getName() + " (" + (int) (distance * 3.280839) + "ft)";
                }

                float scale = (float) ((sectorSize - (float) (distance - minLineOfSight)) / sectorSize * 0.3 + 0.7);
                if (scale < 0.7)
                    scale = 0.7f;
                if (scale > 1)
                    scale = 1f;

                Rect rect = new Rect();
                Paint p = new Paint();
                p.setTextSize(textSizePeakLabel + 3);
                p.getTextBounds(text, 0, text.length(), rect);
                p.setAntiAlias(true);
                rect.offset(20, 0);
                rect.inset(-20, -20);

                // No division by scale is done here.
                float currentOffset2 = (currentOffset - 1) * LABEL_OFFSET;

                // Moves the tap into the label's frame relative to the POI anchor. It then passes
                // the point to PointUtils.translate with pivot (-35, 0) and 60, the same pivot
                // offset and angle size as the bubble's rotation in drawPoi, and tests the result
                // against the padded text bounds.
                float x0 = x - (width / 2) * scale - poi_x;
                float y0 = y + height * scale + 16 + currentOffset2 - poi_y;
                PointF ref = new PointF(-35, 0);
                PointF point = new PointF(x0, y0);
                PointF transPoint = PointUtils.translate(ref, point, 60);

                return rect.contains((int) transPoint.x, (int) transPoint.y);
            }
        }
        return false;
    }

    @Override
    public boolean isLineRenderer() {
        return false;
    }

    public void setFocusedColor(int focused) {
        focusedColor = focused;
    }

    public void setSelectedColor(int selected) {
        selectedColor = selected;
    }

    @Override
    public void showMetrics(boolean isMM) {
        // Only the text rebuilt in withinPoi reads this; drawPoi formats distances through
        // ViewHelper.
        isMetrics = isMM;
    }
}
