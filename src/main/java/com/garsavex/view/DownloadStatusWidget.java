/*
 * Shows whether a guide's map and photos are downloaded by dimming two icons. It inflates a layout
 * without attaching it to a parent and forwards measure, layout and draw to it. On every draw it
 * reads the guide's first purchase-state record and checks the map and photo timestamps.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;

public class DownloadStatusWidget extends View {
    private static final int ALPHA_DOWNLOADED = 255;
    private static final int ALPHA_NOT_LOADED = 100;

    /**
     * This view is not a child, so it receives only the calls forwarded here and must be measured
     * and laid out here before onDraw draws it.
     */
    private final View mLayout;
    private final ImageView mMap;
    private final ImageView mPhotos;
    private Guide mGuide;

    public DownloadStatusWidget(final Context context) {
        this(context, null);
    }

    public DownloadStatusWidget(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadStatusWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.mLayout = inflate(getContext(), R.layout.widget_download_status, null);
        this.mMap = (ImageView) this.mLayout.findViewById(R.id.Widget_DownloadStatus_Map);
        this.mPhotos = (ImageView) this.mLayout.findViewById(R.id.Widget_DownloadStatus_Photos);
    }

    // =========================================================================
    // Methods
    // =========================================================================

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Keeps the inflated layout's params in step, because it has no parent to supply them.
        this.mLayout.setLayoutParams(params);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // No guide, no record or a lookup error leaves both flags false, so both icons are drawn
        // dimmed.
        boolean mapLoaded = false;
        boolean photosLoaded = false;

        final GuidePurchaseState purchaseState = this.getPurchaseState();
        if (purchaseState != null) {
            mapLoaded = (purchaseState.getTimestampMap() != null);
            photosLoaded = (purchaseState.getTimestampPhotos() != null);
        }

        // ImageView.setAlpha takes 0 to 255, where 255 is fully opaque and 100 is about 39
        // percent.
        this.mMap.setAlpha(mapLoaded ? ALPHA_DOWNLOADED : ALPHA_NOT_LOADED);
        this.mPhotos.setAlpha(photosLoaded ? ALPHA_DOWNLOADED : ALPHA_NOT_LOADED);
        this.mLayout.draw(canvas);
    }

    /**
     * Queries the database on each draw. An OrMapperException is logged and treated as having no
     * record.
     */
    private GuidePurchaseState getPurchaseState() {
        ResultSet<GuidePurchaseState> rs;
        GuidePurchaseState purchaseState = null;

        if (this.mGuide != null) {
            try {
                rs = this.mGuide.getPurchaseInfo();

                if (rs != null) {
                    purchaseState = rs.first();
                }

            } catch (final OrMapperException e) {
                Log.e("garsavex", "could not retrieve purchase state", e);
            }
        }

        return purchaseState;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.mLayout.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.mLayout.measure(widthMeasureSpec, heightMeasureSpec);
        // The widget takes exactly the size the inflated layout measured for itself.
        this.setMeasuredDimension(this.mLayout.getMeasuredWidth(), this.mLayout.getMeasuredHeight());
    }

    // =========================================================================
    // Getter / Setter
    // =========================================================================

    public Guide getGuide() {
        return this.mGuide;
    }

    /**
     * Does not request a redraw, so the icons show the new guide on the next onDraw.
     */
    public void setGuide(final Guide mGuide) {
        this.mGuide = mGuide;
    }
}
