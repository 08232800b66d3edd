/*
 * Builds cover-flow pages, one per guide, scaling images and text to the screen and choosing
 * artwork, button text and icons by the guide's purchase state. getView recycles or inflates a
 * page and hands it to skinViewForGalleryViewItem, which finds each child view, sizes it with the
 * cached design factor and routes its clicks to the fragment. Photos load asynchronously through
 * the photo manager, which must be set through setPhotoManager before getView runs. The image
 * format and the two button icons are loaded on first use and reused for later pages.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.view.DownloadStatusWidget;

import java.util.List;

public class CoverFlowAdapter extends AbstractListAdapter<Guide> implements PhotoManagerUser {

    public static final ImageFormat GUIDE_LIST_IMAGE_FORMAT = ImageFormat.F100x100;


    private PhotoManager mPhotoManager = null;

    /**
     * Screen height in pixels that the layout sizes were designed for; the design factor divides
     * the real height by this.
     */
    private static final float DESIGN_SCREEN_HEIGHT = 800.0f;

    /**
     * 0.0 means not yet computed, so designFactor measures the display on its first call.
     */
    private double mDesignFactor = 0.0;

    private Drawable mDownloadDrawable = null;
    private Drawable mUpgradeDrawable = null;

    private ImageFormat mImageFormat = null;

    private ImageFormat getImageFormat() {

        // Cached after the first lookup, so every page uses the format the photo manager chose for
        // this context.
        if (mImageFormat == null) {
            mImageFormat = mPhotoManager.getCoverFlowFormat(mContext);
        }

        return mImageFormat;
    }

    private double designFactor() {

        if (mDesignFactor == 0.0) {
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            WindowManager vm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            vm.getDefaultDisplay().getMetrics(mDisplayMetrics);

            // Example: a 1600-pixel-tall screen with scaledDensity 2 gives 1600 / 800 * 0.5 = 1.0,
            // and 1280 pixels at 1.5 gives 1.6 * 0.667, about 1.07. A result of exactly 0.0 is
            // measured again on each call.
            mDesignFactor = mDisplayMetrics.heightPixels / DESIGN_SCREEN_HEIGHT
                    * (1.0f / mDisplayMetrics.scaledDensity);
        }

        return mDesignFactor;
    }

    protected void skinViewForGalleryViewItem(final View viewToSkin,
                                              final Guide g) throws Exception {

        double factor = designFactor();


        ImageView vWolf = (ImageView) viewToSkin
                .findViewById(R.id.coverFlowActivity_GarsaVexLogo);
        // A resource flag removes the logo from the layout altogether; otherwise it is scaled like
        // the other fixed-size images.
        if (mContext.getResources().getBoolean(R.bool.coverflow_hide_logo))
            vWolf.setVisibility(View.GONE);
        else
            scaleLayoutParams(vWolf, factor);

        TextView tvTitle = (TextView) viewToSkin
                .findViewById(R.id.coverFlowActivity__cityTitleTextView);

        // Scaling by the square root makes text grow more slowly than images: a factor of 1.44
        // enlarges the text by 1.2.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (tvTitle.getTextSize() * Math.sqrt(factor)));

        tvTitle.setText(g.getName());


        ImageView vPoiPicture = (ImageView) viewToSkin
                .findViewById(R.id.coverFlowActivity_poiPictureView);


        // The picture comes either from the metadata cover image URL at the fixed F600 format,
        // skipped when the URL is null or empty, or from the location id at the cached cover-flow
        // format.
        if (mContext.getResources().getBoolean(R.bool.use_metadata_guide_cover_image)) {
            final String guideCoverImageUrl = g.getGuideCoverUrl(mContext);

            if (guideCoverImageUrl != null && !"".equals(guideCoverImageUrl)) {
                mPhotoManager
                        .decorateAsync(mContext, vPoiPicture, guideCoverImageUrl, ImageFormat.F600, null);
            }
        } else {
            ImageFormat f = getImageFormat();
            mPhotoManager.decorateAsync(mContext, vPoiPicture, g.getLocationId(), f);
        }


        ViewGroup.LayoutParams params = vPoiPicture.getLayoutParams();
        // Compound assignment on the int height truncates, so 300 at factor 1.07 becomes 321; only
        // the height is scaled here, not the width.
        params.height *= factor;

        vPoiPicture.setLayoutParams(params);

        ImageView vPreviewStamp = (ImageView) viewToSkin
                .findViewById(R.id.coverFlowActivity_PreviewStamp);
        scaleLayoutParams(vPreviewStamp, factor);
        // Basic-free guides get their own stamp image here, before the branch below makes the
        // stamp visible.
        if (GuidePurchaseState.PurchaseState.BASIC_FREE == g.getPurchaseState())
            vPreviewStamp.setImageResource(R.drawable.coverflow_basic_stamp);

        ImageView vBackground = (ImageView) viewToSkin
                .findViewById(R.id.coverFlowActivity_BG);

        Button updateButton = (Button) viewToSkin
                .findViewById(R.id.coverFlowActivity_Update_Button);

        // Preview and basic-free guides both show the stamp, the preview background and an upgrade
        // button; any other state shows the premium background and a download button.
        if (GuidePurchaseState.PurchaseState.PREVIEW == g.getPurchaseState()
                || GuidePurchaseState.PurchaseState.BASIC_FREE == g
                .getPurchaseState()) {
            vPreviewStamp.setVisibility(View.VISIBLE);
            vBackground.setImageResource(R.drawable.coverflow_preview_bg);


            updateButton.setText(R.string.coverflow_upgrade);
            Drawable upgradeDrawable = getUpgradeDrawable();
            updateButton.setCompoundDrawablesWithIntrinsicBounds(null, null, upgradeDrawable, null);

        } else {
            vPreviewStamp.setVisibility(View.GONE);
            vBackground.setImageResource(R.drawable.coverflow_premium_bg);

            updateButton.setText(R.string.coverflow_download);
            Drawable downloadDrawable = getDownloadDrawable();
            updateButton.setCompoundDrawablesWithIntrinsicBounds(null, null, downloadDrawable, null);
        }

        // The fragment receives clicks from the update button, info button, download status and
        // data-management container; the string tags are what distinguish the first three.
        updateButton.setTag("MainCoverFlowActivity__btn_updateButton");
        updateButton.setOnClickListener(mFragment);

        TextView tvBeLocaLead = (TextView) viewToSkin
                .findViewById(R.id.coverFlowActivity__upperTitleTextView);

        tvBeLocaLead.setText(mContext.getString(R.string.coverflow_uppertitletext));

        ImageView vInfoButt = (ImageView) viewToSkin
                .findViewById(R.id.coverFlowActivity_PictureInfoButton);
        vInfoButt.setTag("MainCoverFlowActivity__btn_infoButton");
        vInfoButt.setOnClickListener(mFragment);

        DownloadStatusWidget vDownloadStatus = (DownloadStatusWidget) viewToSkin
                .findViewById(R.id.coverFlowActivity_DownloadStatus);
        vDownloadStatus.setClickable(true);
        vDownloadStatus.setOnClickListener(mFragment);
        vDownloadStatus.setTag("MainCoverFlowActivity__btn_downloadStatus");
        vDownloadStatus.setGuide(g);


        View vDataMgmtCont = (View) viewToSkin
                .findViewById(R.id.coverFlowActivity_DataMgmt_Container);
        vDataMgmtCont.setClickable(true);
        vDataMgmtCont.setOnClickListener(mFragment);

        // Build.VERSION.SDK is the API level as a string; level 12 and above gets one button
        // background, older releases the alternative.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 12) {
            ((View) vDataMgmtCont
                    .findViewById(R.id.coverFlowActivity_Update_Button))
                    .setBackgroundDrawable(mContext.getResources().getDrawable(
                            R.drawable.coverflow_button_background));
        } else {
            ((View) vDataMgmtCont
                    .findViewById(R.id.coverFlowActivity_Update_Button))
                    .setBackgroundDrawable(mContext.getResources().getDrawable(
                            R.drawable.coverflow_button_background_2));
        }
    }

    private Drawable getDownloadDrawable() {
        if (mDownloadDrawable == null) {
            mDownloadDrawable = mContext.getResources().getDrawable(R.drawable.button_icon_download);
        }

        return mDownloadDrawable;
    }

    private Drawable getUpgradeDrawable() {
        if (mUpgradeDrawable == null) {
            mUpgradeDrawable = mContext.getResources().getDrawable(R.drawable.button_icon_upgrade);
        }
        return mUpgradeDrawable;
    }

    private void scaleLayoutParams(final View v, final double factor) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height *= factor;
        params.width *= factor;
        v.setLayoutParams(params);
    }

    @Override
    public View getView(final int iPosition, final View viewToRecycle,
                        final ViewGroup parent) {

        Log.i("garsavex", CoverFlowAdapter.class.getSimpleName() + ": getView(position: " + iPosition);

        View result = null;

        // A recycled view is reused only when it is the cover-flow container; anything else is
        // replaced by a freshly inflated page.
        if (viewToRecycle != null && viewToRecycle.getId() == R.id.CoverFlowActivity__Container) {
            result = viewToRecycle;
        } else {
            result = inflate(R.layout.coverflow_gallery_item, null);
        }


        Guide currGuide = getItem(iPosition);

        // A failure while skinning is logged, and the partly skinned page is still returned
        // instead of failing getView.
        try {
            skinViewForGalleryViewItem(result, currGuide);
        } catch (Exception e) {
            Log.e("garsavex", "skinning view failed", e);
        }

        return result;
    }

    @Override
    public void setPhotoManager(final PhotoManager photoManager) {
        mPhotoManager = photoManager;
    }

    @Override
    public void setDisplayedDataSource(final List<? extends Guide> value) {
        super.setDisplayedDataSource(value);
    }

}
