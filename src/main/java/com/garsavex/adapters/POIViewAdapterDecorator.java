/*
 * Builds the individual row views of a POI detail screen: a Wikipedia entry, one view per fact and
 * one per review. Layouts are inflated through the wrapped POIViewAdapter, and clickable rows
 * share its touch listener. Each such view or follow button is tagged with its model object so
 * that listener can tell what was touched. Boolean resources switch behaviour on or off, such as
 * linkable addresses, per-type icons, review times and following of authors.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.models.Chapter;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Review;
import com.garsavex.models.userdata.UserData;

/**
 *  A POIViewAdapterDecorator class does some skinning of POI views.
 */
public class POIViewAdapterDecorator{
    private Context mContext;
    private POIViewAdapter mPoiViewAdapter;

    /**
     * Hidden so that every instance is built with an adapter and a context.
     */
    private POIViewAdapterDecorator() { }

    public POIViewAdapterDecorator(POIViewAdapter poiViewAdapter, Context context) {
        mPoiViewAdapter = poiViewAdapter;
        mContext = context;
    }

    /**
     * Type label and title come from fixed string resources; the chapter is stored as the tag for
     * the adapter's touch listener.
     */
    public View skinWikiFactView(Chapter wikiChapter) {
        View view;

        view = mPoiViewAdapter.inflate(R.layout.poi_fact_item, null);
        ((TextView) view.findViewById(R.id.PoiDetailView__UpperLeftTextView)).setText(R.string.poi_detail_wikipedia_fact_type);
        final TextView sTitleView = (TextView) view.findViewById(R.id.PoiDetailView__TitleView);
        sTitleView.setText(R.string.poi_detail_wikipedia_fact);
        sTitleView.setVisibility(View.VISIBLE);

        view.setOnTouchListener(mPoiViewAdapter.getOnTouchListener());
        view.setClickable(true);
        view.setTag(wikiChapter);

        return view;
    }

    /**
     * Linkable fact types get the linkable layout with touch handling, but addresses only when
     * poi_detail_address_is_linkable is true. Afterwards the type label and value are filled in,
     * with some types rendered specially.
     */
    public View skinFactView(Fact fact) {
        View view;

        // Inflate a layout for the view of the fact
        if (fact.getTypeId().isLinkable() &&
                (mContext.getResources().getBoolean(R.bool.poi_detail_address_is_linkable)
                        || (fact.getTypeId() != FactType.ADDRESS))) {
            view = mPoiViewAdapter.inflate(R.layout.poi_fact_item_linkable, null);
            view.setOnTouchListener(mPoiViewAdapter.getOnTouchListener());
            view.setClickable(true);
            view.setTag(fact);

            // Only telephone, email and external links change the icon; other linkable types keep
            // the layout's default.
            if (mContext.getResources().getBoolean(R.bool.poi_detail_item_linkable_different_icons)) {
                final ImageView iconImageView = (ImageView) view.findViewById(R.id.PoiDetailView__GotoNextActivityImageView);
                switch (fact.getTypeId()) {
                    case TELEPHONE:
                        iconImageView.setImageResource(R.drawable.poi_hardfacts_phone);
                        break;
                    case EMAIL:
                        iconImageView.setImageResource(R.drawable.poi_hardfacts_email);
                        break;
                    case EXTERNAL_LINK:
                        iconImageView.setImageResource(R.drawable.poi_hardfacts_compass);
                        break;
                    default:
                        break;
                }
            }
        } else {
            view = mPoiViewAdapter.inflate(R.layout.poi_fact_item, null);
        }

        String upperText = fact.getType();
        String lowerText = fact.getValue();

        final TextView upperLeftTextView = (TextView) view.findViewById(R.id.PoiDetailView__UpperLeftTextView);
        // Guarded against null; an empty type label hides the line.
        if (upperLeftTextView != null){
            if (!TextUtils.isEmpty(upperText)) {
                upperLeftTextView.setVisibility(View.VISIBLE);
                upperLeftTextView.setText(upperText);
            }
            else {
                upperLeftTextView.setVisibility(View.GONE);
            }

        }

        final TextView sTitleView = (TextView) view.findViewById(R.id.PoiDetailView__TitleView);
        switch (fact.getTypeId()) {
            case EXTERNAL_LINK:
                String buttonText = mPoiViewAdapter.mContext.getResources().
                        getString(R.string.show_additional_booking_button);
                // When the booking button text is defined and the link value contains it, the
                // whole row is hidden.
                if(buttonText.length() != 0) {
                    if (fact.getValue().contains((mContext.getResources().
                            getString(R.string.show_additional_booking_button)))) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            case PRICE_LEVEL:
                // Price level and classification are drawn as images from the raw value; clearing
                // lowerText keeps the title hidden after the switch.
                sTitleView.setVisibility(View.GONE);
                ImageView imageViewEuro = (ImageView) view.findViewById(R.id.PoiDetailView__ImageView);
                DecorationHelper.decoratePriceLevelEuro(imageViewEuro, fact.getValue());
                lowerText = null;
                break;
            case CLASSIFICATION:
                sTitleView.setVisibility(View.GONE);
                ImageView imageViewStar = (ImageView) view.findViewById(R.id.PoiDetailView__ImageView);
                DecorationHelper.decorateClassification(imageViewStar, fact.getValue());
                lowerText = null;
                break;
            case TOUR_DURATION:
                try {
                    // A value that is not an integer is logged and shown unchanged; e.g. "90" is
                    // turned into text by DecorationHelper.buildDurationText.
                    int duration = Integer.parseInt(lowerText);
                    lowerText = DecorationHelper.buildDurationText(mContext, duration);
                } catch (NumberFormatException e) {
                    Log.w("garsavex", "value not an integer" + lowerText);
                }
                break;
            default:
                break;
        }


        if (!TextUtils.isEmpty(lowerText)) {
            sTitleView.setVisibility(View.VISIBLE);
            sTitleView.setText(lowerText);
            // The content description carries the fact type in its string form, giving each fact
            // row its own identifier.
            sTitleView.setContentDescription("PoiDetailView_Fact_" + fact.getTypeId());
        }
        else {
            sTitleView.setVisibility(View.GONE);
        }

        return view;
    }

    public View skinViewForReviews(Review review) {
        View view = mPoiViewAdapter.inflate(R.layout.poi_review_item, null);

        // userData may be null; decorateReviewFollow handles that case.
        UserData userData = DataController.getInstance().getUserData();

        TextView upperLeftTextView = (TextView) view.findViewById(R.id.ServerSideChapterContentView__UpperLeftTextView);
        TextView sTitleView = (TextView) view.findViewById(R.id.ServerSideChapterContentView__TitleView);
        sTitleView.setText(null);
        upperLeftTextView.setVisibility(View.VISIBLE);

        // With poi_detail_reviews_show_time the header reads "author, creation time"; otherwise it
        // is only the author name.
        if(mContext.getResources().getBoolean(R.bool.poi_detail_reviews_show_time)) {
            upperLeftTextView.setText(review.getAuthorName() + ", " + review.getCreationTime());
        }
        else {
            upperLeftTextView.setText(review.getAuthorName());
        }

        // Title view.
        sTitleView.setVisibility(View.VISIBLE);
        sTitleView.setText(review.getReviewText());

        decorateReviewFollow(userData, view, review);

        return view;
    }

    /**
     * Chooses between a follow button, a "followed" note or neither for the review's author.
     */
    private void decorateReviewFollow(UserData userData, View view, Review review) {
        Button followButton = (Button) view.findViewById(R.id.ServerSideChapterContentView__FollowButton);
        TextView followedTextView = (TextView) view.findViewById(R.id.ServerSideChapterContentView__FollowedText);

        // Depending on boolean value in resources we decide whether to show "follow" button.
        // Show follow button only for other authors
        if (mContext.getResources().getBoolean(R.bool.enable_following_users) &&
                (userData == null || userData.getId() != review.getAuthorId())) {
            // Authors already followed get the formatted "followed" text; all others get a follow
            // button tagged with the review and handled by the adapter's touch listener.
            if ((userData != null) && (userData.isUserFollowing(mContext, review.getAuthorId()))) {
                Log.d("garsavex", "DDEBUG  VISIBLE");
                String followedUserText = mContext.getResources().getString(R.string.poi_followed_user, review.getAuthorName());
                followedTextView.setText(followedUserText);
                followButton.setVisibility(View.GONE);
                followedTextView.setVisibility(View.VISIBLE);
            } else {
                String followButtonText = String.format(mContext.getResources().getString(R.string.poi_follow_user),
                        review.getAuthorName());
                followButton.setText(followButtonText);
                followButton.setOnTouchListener(mPoiViewAdapter.getOnTouchListener());
                followButton.setTag(review);
                followButton.setVisibility(View.VISIBLE);
                followedTextView.setVisibility(View.GONE);
            }
        } else {
            // Following is switched off, or the review belongs to the current user, so both views
            // are hidden.
            followButton.setVisibility(View.GONE);
            followedTextView.setVisibility(View.GONE);
        }
    }
}
