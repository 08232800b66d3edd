/*
 * Shows the introduction page of a guide passed in the fragment arguments. onCreateView reads the
 * guide, finds a chapter in the local database under an id built from the guide's trip id, and
 * fills the description text and intro image from that chapter. The two sort buttons open the
 * guide's first chapter sorted by distance or by votes.
 */
package com.garsavex.activities.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SortItem;

/**
 * Introduction page for a guide.
 */
public class GuideIntroductionFragment extends AbstractFragment implements View.OnClickListener {

    /**
     * Argument key whose value must be a serializable Guide; onCreateView reads it before anything
     * else uses mGuide.
     */
    public final static String KEY_GUIDE = "GuideIntroduction_Guide";

    private Guide mGuide = null;

    private Button mSortByDistance;

    private Button mSortByLike;

    /**
     * Chapter that holds the introduction text and images; it stays null if the database has no
     * row for the derived id.
     */
    private ServerSideChapter mTripFakeIntroductionChapter = null;

    /**
     * Returns the cached chapter if there is one; otherwise it searches ServerSideChapter rows by
     * locationId and returns the first match. It does not store the result itself, because
     * onCreateView assigns it. Database and mapping errors are printed and lead to null.
     */
    private ServerSideChapter getTripFakeIntroductionChapter() {
        if (mTripFakeIntroductionChapter != null) {
            return mTripFakeIntroductionChapter;
        }

        // Needs mGuide to be set, so it must be called only after the arguments have been read.
        int locId = tripFakeIntroductionId(mGuide.getTripId());

        try {
            ResultSet<ServerSideChapter> results =
                    getDatabaseManager().getResultSet(ServerSideChapter.class);

            results = results.search(new SelectionArguments().add("locationId", locId));

            if (results.count() > 0) {
                return results.get(0);
            }
        }
        catch (DatabaseManagerException e) {
            e.printStackTrace();
        }
        catch (OrMapperException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setMainContentView(R.layout.guide_introduction_layout);

        mGuide = (Guide) getArguments().getSerializable(KEY_GUIDE);

        // Must run after mGuide is read and before decorateView, which skips all decoration when
        // this stays null.
        mTripFakeIntroductionChapter = getTripFakeIntroductionChapter();

        hideNavigationBar(false);
        hideTitleBar(false);

        decorateView();

        if (getResources().getBoolean(R.bool.use_serif_typeface_for_running_text)) {
            ((TextView) findViewById(R.id.GuideIntroduction_guideDescription)).setTypeface(Typeface.SERIF);
        }

        if (getResources().getBoolean(R.bool.use_plain_navigation_bar_for_chapters)) {
            // Receives the chapter even when it is null.
            decoratePlainChapterNavbar(mTripFakeIntroductionChapter);
            TextView lowerTitleBarText = getLowerTitleBarTextView();
            lowerTitleBarText.setVisibility(View.VISIBLE);
            lowerTitleBarText.setText(getResources()
                    .getString(R.string.guide_introduction_titlebar_text));
        }

        return mContentView;

    }

    /**
     * Convert trip id to the respective trip introduction id.
     */
    private int tripFakeIntroductionId(int id) {
        // Adds a fixed offset to the trip id. For example, trip id 42 gives 1400000042.
        return 1400000000 + id;
    }

    /**
     * Decorate the guide introduction page.
     */
    private boolean decorateView() {
        // With no chapter it returns false before the sort buttons get click listeners, so those
        // buttons do nothing.
        if (mTripFakeIntroductionChapter == null) {
            Log.e("garsavex", "fake trip location was not loaded. Do not decorate!");
            return false;
        }

        mSortByDistance = (Button) findViewById(R.id.GuideIntroduction_SortByDistanceButton);
        if (mSortByDistance != null) {
            mSortByDistance.setOnClickListener(this);
        }

        mSortByLike = (Button) findViewById(R.id.GuideIntroduction_SortByLikesButton);
        if (mSortByLike != null) {
            mSortByLike.setOnClickListener(this);
        }

        try {
            TextView descriptionText =
                    (TextView) findViewById(R.id.GuideIntroduction_guideDescription);
            if (descriptionText != null) {
                // Uses the chapter's text for the current language.
                descriptionText.setText(mTripFakeIntroductionChapter.getTexts(getLanguage())
                        .getDescription());
            }

            ImageView imageView =
                    (ImageView) findViewById(R.id.GuideIntroduction_guideIntroImage);

            if (imageView != null) {
                ResultSet<LocationMedia> images =
                        mTripFakeIntroductionChapter.getLocationImages();

                // Only the first location image is used, loaded asynchronously in the cover-flow
                // format.
                if (images.count() > 0) {
                    LocationMedia imageMedia = images.get(0);
                    PhotoManager photoManager = getPhotoManager();
                    photoManager.decorateAsync(getApplicationContext(),
                            imageView,
                            imageMedia.getMediaUrl(),
                            photoManager.getCoverFlowFormat(getApplicationContext()),
                            null);
                }
            }
        }
        catch (OrMapperException e) {
            e.printStackTrace();
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Compares view identity against the buttons stored by decorateView. Clicks from any other
        // view go to the base class.
        if (v == mSortByDistance) {
            openGuide(SortItem.SortOptions.Distance);
        }
        else if (v == mSortByLike) {
            openGuide(SortItem.SortOptions.Votes);
        }
        else {
            super.onClick(v);
        }
    }

    /**
     * Open the first chapter of the guide with the respective sort order.
     */
    private void openGuide(SortItem.SortOptions sortOption) {
        // Opens the server-side chapter view for this guide with the chosen sort order.
        startActivity(ActivityHelper.createServerSideChapterIntent(this.getActivity(), mGuide,
                sortOption));
    }
}
