/*
 * Turns a list of PackageDeal items into list rows. Each row shows a title, a subtitle, a price or
 * a spinner, a discount or purchased label, and an icon requested through the PhotoManager.
 * Purchased deals, where usesLeft is not -1, show a check mark, hide the price and are disabled,
 * both on the row view and through isEnabled. As the list's scroll listener, the adapter marks
 * itself busy during touch or fling scrolling. About 200 ms after scrolling goes idle, it requests
 * images again for the visible rows, unless scrolling has resumed. The context and photo manager
 * must be set before getView runs, and the fragment must be set before any purchased deal is
 * drawn.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavex.activities.fragments.PackageDealsListFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.api.ImageFormat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PackageDealsListAdapter extends AbstractListAdapter<PackageDeal> implements PhotoManagerUser, AbsListView.OnScrollListener {

    /**
     * Scratch field reused for each visible row inside the delayed image reload.
     */
    private ImageView mImageView;
    private Context mContext;
    private PackageDealsListFragment mPackageListFragment;
    /**
     * True from a touch or fling scroll until the list goes idle; the delayed reload reads it to
     * skip its work if scrolling resumed during the delay.
     */
    private boolean mBusy;
    /**
     * Loaded from the fragment's resources the first time a purchased row is drawn, then reused
     * for later rows.
     */
    private String mPurchasedIndicatorText;
    private boolean mIsMiniApp;
    /**
     * The same format is used for the first image request in getView and for the reload after
     * scrolling.
     */
    public static final ImageFormat PACKAGE_DEALS_LIST_IMAGE_FORMAT = ImageFormat.F180;

    private PhotoManager mPhotoManager;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageDeal deal = getItem(position);
        PackageDealViewHolder holder;

        // Only a freshly inflated row needs its subviews looked up; recycled rows get them back
        // from the holder stored as the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.package_deals_list_item, null);
            holder = new PackageDealViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.PackageDealsListItemView_Title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.PackageDealsListItemView_Subtitle);
            holder.price = (TextView) convertView.findViewById(R.id.PackageDealsListItemView_Price);
            holder.discount = (TextView) convertView.findViewById(R.id.PackageDealsListItemView_Discount);
            holder.packageDealImage = (ImageView) convertView.findViewById(R.id.PackageDealsListItemView_Image);
            holder.indicatorImageRight = (ImageView) convertView.findViewById(R.id.PackageDealsListItemView_IndicatorRight);
            holder.checkMark = (ImageView) convertView.findViewById(R.id.PackageDealsListItemView_CheckMark);
            holder.priceProgress = (ProgressBar) convertView.findViewById(R.id.PackageDealsListItemView_Price_Progress);
            convertView.setTag(holder);
        } else {
            holder = (PackageDealViewHolder) convertView.getTag();
        }

        // Any exception from the image request is logged and swallowed, so the row still gets its
        // text below.
        try {
            mPhotoManager.decorateAsync(mContext, holder.packageDealImage, deal.getBookShelfIconUrl(mContext), PACKAGE_DEALS_LIST_IMAGE_FORMAT, getListView());
        } catch (Exception e) {
            Log.d("garsavex", "Could not retrieve the image!");
            e.printStackTrace();
        }
        holder.title.setText(deal.getProductTitle());
        holder.subtitle.setText(deal.getProductSubtitle());

        // A null price is shown as a spinning progress bar in place of the price text.
        if(deal.getPrice() != null){
            holder.priceProgress.setVisibility(ProgressBar.GONE);
            holder.price.setText(deal.getPrice());
            holder.price.setVisibility(TextView.VISIBLE);
        } else {
            holder.priceProgress.setVisibility(ProgressBar.VISIBLE);
            holder.price.setVisibility(TextView.GONE);
        }

        // Only -1 means not purchased; any other value, such as 0 or 3, marks the deal purchased
        // and hides the price and spinner set just above.
        if (deal.getUsesLeft() != -1) {
            if (mPurchasedIndicatorText == null) {
                mPurchasedIndicatorText = mPackageListFragment.getString(R.string.package_deal_purchased);
            }
            holder.indicatorImageRight.setVisibility(View.INVISIBLE);
            holder.checkMark.setVisibility(View.VISIBLE);
            holder.discount.setText(mPurchasedIndicatorText);
            holder.priceProgress.setVisibility(ProgressBar.GONE);
            holder.price.setVisibility(TextView.GONE);
            // Every visibility and enabled flag is set in both branches because a recycled row may
            // still carry the other state.
            convertView.setEnabled(false);
        } else {
            holder.indicatorImageRight.setVisibility(View.VISIBLE);
            holder.checkMark.setVisibility(View.INVISIBLE);
            holder.discount.setText(deal.getDiscountText());
            convertView.setEnabled(true);
        }

        // Applied last so that in the mini app the price and spinner stay hidden whatever the
        // branches above set.
        if(mIsMiniApp) {
            holder.price.setVisibility(TextView.GONE);
            holder.priceProgress.setVisibility(ProgressBar.GONE);
        }

        return convertView;
    }

    @Override
    public void setPhotoManager(PhotoManager photoManager) {
        mPhotoManager = photoManager;
    }

    /**
     * Holds the subviews of one inflated row so that findViewById runs once per row view, not once
     * per getView call.
     */
    public static class PackageDealViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView price;
        public TextView discount;
        public ImageView indicatorImageRight;
        public ImageView packageDealImage;
        public ImageView checkMark;
        public ProgressBar priceProgress;
    }

    /**
     * Nothing is done per scroll frame; only changes of scroll state matter here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                // The Handler binds to the thread running this callback, so the Timer thread can
                // post the view work back to it.
                final Handler handler = new Handler();
                // Reload the visible images shortly after scrolling has stopped
                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again when the task runs; if a touch or fling started
                                // within the 200 ms, the reload is skipped.
                                if (!mBusy) {
                                    int count = view.getChildCount();
                                    for (int i = 0; i < count; i++) {
                                        mImageView = (ImageView) view.getChildAt(i).findViewById(R.id.PackageDealsListItemView_Image);
                                        // Only images that carry a tag are reloaded, and the tag
                                        // is read as that row's PackageDeal.
                                        if (mImageView != null && mImageView.getTag() != null) {
                                            try {
                                                mPhotoManager.decorateAsync(mContext, mImageView, ((PackageDeal) mImageView.getTag()).getBookShelfIconUrl(mContext), PACKAGE_DEALS_LIST_IMAGE_FORMAT, getListView());
                                            } catch (Exception e) {
                                                Log.d("garsavex", "Could not retrieve the image!");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                        });
                        // A new Timer is made for each idle event, so it is cancelled after its
                        // single run to end its thread.
                        timer.cancel();
                    }
                };
                // Example: scrolling stops at time t, the images are requested at about t + 200
                // ms, provided no new scroll began.
                timer.schedule(timerTask, 200);
                break;
            // Touch scrolling and flinging both set the busy flag, so either one suppresses a
            // pending reload.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
    }

    @Override
    public void setDataSource(List<? extends PackageDeal> src) {
        // Only forwards to the base class.
        super.setDataSource(src);
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setPackageListFragment(PackageDealsListFragment packageListFragment) {
        this.mPackageListFragment = packageListFragment;
    }

    /**
     * Matches the row's setEnabled in getView: only a deal with usesLeft == -1 can be clicked, so
     * usesLeft 0 returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean isEnabled = false;
        if (getItem(position).getUsesLeft() == -1) {
            isEnabled = true;
        }

        return isEnabled;
    }

    public void setIsMiniApp(boolean isMiniApp) {
        this.mIsMiniApp = isMiniApp;
    }
}
