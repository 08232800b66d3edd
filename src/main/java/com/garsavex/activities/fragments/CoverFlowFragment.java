package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.activities.GuideIntroductionActivity;
import com.garsavex.activities.ServerSideChapterActivity;
import com.garsavex.adapters.CoverFlowAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.OptionsMenuHelper;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.view.OverscrollGallery;

import java.util.List;

/**
 * Shows the {@link Guide}s available to the user in a cover flow.
 */
public class CoverFlowFragment extends AbstractGuideBillingFragment {

    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_OPEN_GUIDE = "MainCoverFlowActivity__btn_openGuide";
    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_NEXT_BUTTON = "MainCoverFlowActivity__btn_nextButton";
    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_BEFORE = "MainCoverFlowActivity__btn_before";
    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_INFO_BUTTON = "MainCoverFlowActivity__btn_infoButton";
    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_MAIN_CONTENT_LAYER = "MainCoverFlowActivity__btn_main_content_layer";
    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_UPDATE_BUTTON = "MainCoverFlowActivity__btn_updateButton";
    public static final String MAIN_COVER_FLOW_ACTIVITY_BTN_DOWNLOAD_STATUS = "MainCoverFlowActivity__btn_downloadStatus";
    /**
     * The extras key stores the guides id of the current selected guide.
     */
    public static final String Key_SelectedGuideId = "MainCoverFlowActivity_Key_GuideSelectedId";
    /**
     * The extras key stores the trips id of the current selected guide.
     */
    public static final String Key_SelectedTripId = "MainCoverFlowActivity_Key_TripSelectedId";
    /**
     * The extras key stores that this activity is started first time.
     */
    public static final String Key_FirstOpen = "MainCoverFlowActivity_Key_FirstOpen";
    /**
     * The extras key stores that this activity is started first time after the user upgraded the app.
     */
    public static final String Key_OpenAfterUpgrade = "MainCoverFlowActivity_Key_OpenAfterUpgrade";
    /**
     * The currently selected index, stored so that the same item is selected again when onResume() is called.
     */
    private static int mCurrentIndex = 0;
    /**
     * The {@link CoverFlowAdapter} serves the data to the {@code View}.
     */
    private CoverFlowAdapter mAdapter = null;
    /**
     * The {@link OverscrollGallery} shows the content.
     */
    private OverscrollGallery mGallery = null;
    private TextView title = null;
    private String guide_title = null;
    /**
     * Determines whether this activity was started the first time after the user upgraded the full version of the app.
     * <p>
     * If this flag is set an upgrade completed alert is displayed.
     */
    private boolean mIsOpenedAfterUpgrade = false;

    /*
     * (non-Javadoc)
	 * 
	 * @see com.garsavex.activities.fragments.AbstractGuideBillingFragment#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework never calls onCreateOptionsMenu() or onPrepareOptionsMenu()
        // for this fragment.
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
	 * 
	 * @see com.garsavex.activities.fragments.AbstractGuideBillingFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		
		/* If the first open flag is set, prompt the user to download guides.
		 */
        Bundle extras = getArguments();
        if (extras != null) {
            // This is an else-if, so the upgrade flag is ignored when the first-open flag is set.
            if (extras.getBoolean(Key_FirstOpen)) {
                new AppPrompter(getActivity()).handleGuideDownload();
            } else if (extras.getBoolean(Key_OpenAfterUpgrade)) {
                // The app was upgraded so show information
                mIsOpenedAfterUpgrade = true;
            }
        }

        // Without arguments, false is passed.
        hideNavigationBar(extras != null ? extras.getBoolean("AbstractActivityKey_NavigationBarVisibility", false) : false);

        // setCurrentIndex() also makes the chosen guide current in DataController. It must run
        // before buildView(), which selects mCurrentIndex in the gallery. mCurrentIndex is static,
        // so a value left by an earlier instance would otherwise be used.
        setCurrentIndex(getArguments(), savedInstanceState); // has to be called before buildView()

        repaint();
        buildView();

        // add update button to the title bar
        if (this.getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
            // The update button exists only with the custom navigation layout, and the fragment
            // handles its clicks in onClick().
            ImageButton titlebarUpdateButton = (ImageButton) this.getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_UpdateGuideButton);
            titlebarUpdateButton.setVisibility(View.VISIBLE);
            titlebarUpdateButton.setOnClickListener(this);
        }
        // This flag enables the on first start update of the guides
        if (getResources().getBoolean(R.bool.update_guide_on_first_startup)) {
            // This needs mAdapter, so it must follow buildView(), which calls initAdapter().
            updateGuideOnFirstAppstart(mAdapter.getItem(mCurrentIndex));
        }

        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity's class name is logged as the view name.
        FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is closed and both references are dropped with the view.
        // onSaveInstanceState() checks mGallery for null because of this.
        if (mAdapter != null) {
            mAdapter.close();
            mAdapter = null;
        }
        mGallery = null;
    }

    /**
     * Sets the current {@link Guide} from the database.
     * <p>
     * This sets the mCurrentIndex class variable.
     * 
     * @param extras
     *            Arguments that may contain the selected guide and trip ids.
     * @param savedInstanceState
     *            Saved state that may contain the selected guide and trip ids.
     */
    private void setCurrentIndex(Bundle extras, Bundle savedInstanceState) {
        // Assume first element as default if we dont find the guide
        mCurrentIndex = 0;
        int selectedGuideId = -1;
        int selectedTripId = 0;
        // try to restore the selected item of the gallery if the app is restored
        if (savedInstanceState != null) {
            selectedGuideId = savedInstanceState.getInt(Key_SelectedGuideId, -1);
        }
        if (savedInstanceState != null) {
            selectedTripId = savedInstanceState.getInt(Key_SelectedTripId, 0);
        }
        // Extras are read only when saved state held no guide id. In that case both ids come from
        // the extras. A saved guide id is paired with the saved trip id, which defaults to 0.
        if ((selectedGuideId == -1) && (extras != null)) {
            selectedGuideId = extras.getInt(Key_SelectedGuideId, -1);
            selectedTripId = extras.getInt(Key_SelectedTripId, 0);
        }
        // The list must not be empty. The lookup below always reads index 0 or a found index from
        // it.
        List<Guide> guideList = DataController.getInstance().getGuides(this, null);

        // Check if an other GuideId was selected by the user. If it exists and that selectedGuideId is the found GuideId, then the CurrentIndex is the counter value of the guides list.
        if (selectedGuideId != -1) {
            int i = 0;
            for (Guide guide : guideList) {
                // A guide matches only when both its location id and its trip id match. If nothing
                // matches, the index stays at 0.
                if ((guide.getLocationId() == selectedGuideId) && (guide.getTripId() == selectedTripId)) {
                    mCurrentIndex = i;
                    break;
                }
                i++;
            }
        }

        // Sets the current guide in the DataController to the mCurrentIndex guide of the guideList.
        Guide currentGuide = guideList.get(mCurrentIndex);
        DataController.getInstance().setCurrentGuide(getApplicationContext(), currentGuide);
    }

    @Override
    public void onNewIntent(Bundle extras) {
        super.onNewIntent(extras);
        if (extras != null) {
            if (extras.getBoolean(Key_OpenAfterUpgrade)) {
                mIsOpenedAfterUpgrade = true;
            }
            // Null saved state lets the new intent's ids decide the selection.
            setCurrentIndex(extras, null);
            repaint();
            buildView();
        }
    }

    @Override
    public void onResume() {
        // if mCurrentIndex is bigger than the amount of downloaded guides
        int noGuides = DataController.getInstance().getGuides(this, null).size();
        // The guide count may have shrunk since the index was stored. For example, with 3 guides
        // and index 4, 3 - 1 < 4, so the index resets to 0. With no guides, -1 < 0 also resets it
        // to 0.
        if (noGuides - 1 < mCurrentIndex) {
            mCurrentIndex = 0;
        }
        // A new adapter is built on every resume, so the gallery reflects guides added or removed
        // meanwhile.
        initAdapter();
        mGallery.setAdapter(mAdapter);
        mGallery.setSelection(mCurrentIndex);
        super.onResume();
    }

    /**
     * Prepares the {@link CoverFlowAdapter} and sets its data source.
     */
    protected void initAdapter() {
        // Attach an adapter datasource to the view
        mAdapter = prepareListAdapter(CoverFlowAdapter.class);
        mAdapter.setDataSource(DataController.getInstance().getGuides(this, null));
    }

    /**
     * Creates oop level view dependencies that inflate the current activity.
     * 
     * @return Always true.
     */
    public boolean buildView() {
        boolean returnValue = true;

        // Inflate view into our content frame
        setMainContentView(R.layout.coverflow_layout);

        // hide the day planner button
        getDayPlannerButton().setVisibility(View.GONE);

        this.getLayoutInflater().inflate(R.layout.coverflow_bottom_buttons, getLowerExtraContainer(), true);
        hideLowerExtraContainer(false);

        // The title bar is shown only when custom navigation is enabled.
        hideTitleBar(!getResources().getBoolean(R.bool.use_custom_navigation_bob));

        // setup the buttons
        Button openGuideButton = (Button) getLowerExtraContainer().findViewById(R.id.MainCoverFlow__openGuide);
        openGuideButton.setOnClickListener(this);
        openGuideButton.setTag(MAIN_COVER_FLOW_ACTIVITY_BTN_OPEN_GUIDE);

        Button nextButton = (Button) getLowerExtraContainer().findViewById(R.id.MainCoverFlow__nextButton);
        nextButton.setOnClickListener(this);
        nextButton.setTag(MAIN_COVER_FLOW_ACTIVITY_BTN_NEXT_BUTTON);

        Button beforeButton = (Button) getLowerExtraContainer().findViewById(R.id.MainCoverFlow__btn_before);
        beforeButton.setOnClickListener(this);
        beforeButton.setTag(MAIN_COVER_FLOW_ACTIVITY_BTN_BEFORE);

        this.initAdapter();

        // Configure and setup the Gallery
        mGallery = (OverscrollGallery) mContentView.findViewById(R.id.MainCoverFlowActivity__gallery);

        // Get screen size
        DisplayMetrics displaysmetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaysmetrics);
        int screenWidth = displaysmetrics.widthPixels;

        // The fling velocity is capped at 80% of the screen width. For example, 1080 px gives 864.
        float maxVelocity = (float) (screenWidth * 0.8);

        mGallery.setMaxVelocity(maxVelocity);
        mGallery.setSpacing(50);
        mGallery.setGravity(1000);
        // The duration is in milliseconds.
        mGallery.setAnimationDuration(1500);
        // An alpha of 1.0 keeps unselected covers fully opaque.
        mGallery.setUnselectedAlpha(1.0f);

        mGallery.setAdapter(mAdapter);
        mGallery.invalidate();
        mGallery.setSelection(mCurrentIndex);

        // This runs after initAdapter(), because onUpgradeComplete() reads the adapter item at
        // mCurrentIndex.
        if (mIsOpenedAfterUpgrade) {
            // Set mIsOpenedAfterUpdate back to false so the dialog is not displayed when going back to this activity
            mIsOpenedAfterUpgrade = false;
            onUpgradeComplete();
        }

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The clicked cover's tag is overwritten so that onClick() routes it to the
                // open-guide branch.
                v.setTag(MAIN_COVER_FLOW_ACTIVITY_BTN_MAIN_CONTENT_LAYER);
                onClick(v);
            }
        });
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Show or hide the buttons
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateIndicators(position);
                mCurrentIndex = position;

                // The title bar text follows the selected cover only with custom navigation.
                if (CoverFlowFragment.this.getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
                    title = (TextView) getTitleBar().findViewById(R.id.AbstractActivity__TitleBar_LowerTextView);
                    title.setText(mAdapter.getItem(mCurrentIndex).getName());
                    title.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Nothing to do here
            }
        });

        return returnValue;
    }

    /**
     * Resets the view by removing all subviews.
     */
    protected void repaint() {
        // Clears the lower container before buildView() inflates the bottom buttons into it again.
        // Without this, each rebuild from onNewIntent() would add another set of buttons.
        getLowerExtraContainer().removeAllViews();
        getLowerExtraContainer().removeAllViewsInLayout();
    }

    /**
     * Paints the viewpager indicators.
     * 
     * @param selectedIndex
     *            The selected index.
     */
    public void updateIndicators(int selectedIndex) {
        LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.linearLayoutIndicators);
        // Update the visibility of before and next button
        Button navButton = (Button) getLowerExtraContainer().findViewById(R.id.MainCoverFlow__btn_before);
        // The before button is hidden on the first cover and the next button on the last. With a
        // single guide, both are hidden.
        if (selectedIndex == 0) {
            navButton.setVisibility(View.INVISIBLE);
        } else {
            navButton.setVisibility(View.VISIBLE);
        }
        navButton = (Button) getLowerExtraContainer().findViewById(R.id.MainCoverFlow__nextButton);
        if (selectedIndex == mGallery.getCount() - 1) {
            navButton.setVisibility(View.INVISIBLE);
        } else {
            navButton.setVisibility(View.VISIBLE);
        }
        // Only configure indicators if the indicators are absent or have changed in number
        if (indicatorLayout.getChildCount() != mGallery.getCount()) {
            // Remove existing indicators
            indicatorLayout.removeAllViewsInLayout();
            indicatorLayout.removeAllViews();
            for (int i = 0; i < mGallery.getCount(); i++) {
                ImageView iv = new ImageView(getApplicationContext());
                iv.setPadding(4, 5, 4, 4);
                if (i == selectedIndex) {
                    iv.setImageResource(R.drawable.coverflow_indicator_bubble_active);
                    iv.setId(31337); // The id allows us to identify the active ImageView when the selectedItem is changed
                } else {
                    iv.setImageResource(R.drawable.coverflow_indicator_bubble_inactive);
                }
                indicatorLayout.addView(iv);
            }
        } else {
            // Only change the selected indicator
            ImageView imgViewOld = (ImageView) indicatorLayout.findViewById(31337);
            if (imgViewOld != null) {
                imgViewOld.setImageResource(R.drawable.coverflow_indicator_bubble_inactive);
                // The old indicator's id is reset, so at most one child carries 31337 and
                // findViewById() finds the active one.
                imgViewOld.setId(0);
            }
            // This relies on the child count equalling the gallery count, which the check above
            // guarantees.
            ImageView imgView = (ImageView) indicatorLayout.getChildAt(selectedIndex);
            imgView.setImageResource(R.drawable.coverflow_indicator_bubble_active);
            imgView.setId(31337);
        }
    }

    /**
     * Opens the given guide, either with its introduction or its chapters.
     * 
     * @param selectedGuide
     *            The {@link Guide} to display.
     */
    protected void showServerSideChaptersForGuide(Guide selectedGuide) {
        if (selectedGuide != null) {
            FlurryHelper.logGuideOpen(this, selectedGuide);
            // Stores the position so that onResume() selects the same cover when the user comes
            // back.
            mCurrentIndex = mGallery.getSelectedItemPosition();
            Intent intent = new Intent();
            // The target activity depends on the resource flag. Each target reads the guide under
            // its own extra key.
            if (getResources().getBoolean(R.bool.open_guide_introduction_when_entering_guide) == true) {
                intent.setClass(getActivity(), GuideIntroductionActivity.class);
                intent.putExtra("GuideIntroduction_Guide", selectedGuide);
            } else {
                intent.setClass(getActivity(), ServerSideChapterActivity.class);
                intent.putExtra("ServerSideChapterActivity__Key_GUIDE", selectedGuide);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.AddNewGuides_button) {
            ViewHelper.showMainActivity(getActivity(), "SearchGuides");

        } else {
            // After the update dialog is shown, execution still falls through to the tag dispatch
            // below. An untagged button therefore also reaches super.onClick().
            if (v.getId() == R.id.AbstractActivity__TitleBar_UpdateGuideButton) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts an update of the guide at mCurrentIndex.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            updateGuide(mAdapter.getItem(mCurrentIndex), false);

                        } else {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                            }
                        }
                    }
                };

                ViewHelper.prepareCommonDialog(getActivity(), getString(R.string.data_mgmt_download_btn_update),
                        getString(R.string.CANCEL), "", listener,
                        android.R.drawable.ic_dialog_info, getString(R.string.service_download_dialog_guide_update_title),
                        getString(R.string.dialog_cover_guide_update_message));
            }

            Object tag = v.getTag();
            // Views without a tag are handled by the superclass.
            if (tag == null) {
                super.onClick(v);
            } else {
                // Gallery positions index this freshly fetched list. This relies on getGuides()
                // returning guides in the same order it gave to the adapter.
                List<Guide> guides = DataController.getInstance().getGuides(this, null);
                if (tag instanceof String) {
                    String button = (String) tag;
                    if (button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_OPEN_GUIDE)) {
                        // Show chapters for guide
                        final Guide selectedGuide = guides.get(mGallery.getSelectedItemPosition());
                        showServerSideChaptersForGuide(selectedGuide);

                    } else if (button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_NEXT_BUTTON)) {
                        mGallery.animateToNext();
                    } else if (button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_BEFORE)) {
                        mGallery.animateToPrev();
                    } else if (button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_INFO_BUTTON)) {
                        Guide selectedGuide = guides.get(mGallery.getSelectedItemPosition());
                        ViewHelper.showMediaInfo(getActivity(), selectedGuide.getMediaSourceType(),
                                selectedGuide.getMediaSourceAuthor());
                    } else if (button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_MAIN_CONTENT_LAYER)) {
                        // Show chapters for guide
                        Guide selectedGuide = guides.get(mGallery.getSelectedItemPosition());
                        showServerSideChaptersForGuide(selectedGuide);
                    } else if (button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_UPDATE_BUTTON)
                            || button.equals(MAIN_COVER_FLOW_ACTIVITY_BTN_DOWNLOAD_STATUS)) {

                        updateCurrentSelectedGuide();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mGallery is null after onDestroyView(), so nothing is saved then. Both the guide id and
        // the trip id are stored, so setCurrentIndex() can match the same guide on restore.
        if (mGallery != null) {
            List<Guide> guides = DataController.getInstance().getGuides(this, null);
            outState.putInt(Key_SelectedGuideId, guides.get(mGallery.getSelectedItemPosition()).getLocationId());
            outState.putInt(Key_SelectedTripId, guides.get(mGallery.getSelectedItemPosition()).getTripId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        OptionsMenuHelper.inflateMenu(inflater, menu, getResources(), OptionsMenuHelper.MenuType.GuideCover);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // The menu item title depends on the purchase state of the current guide
            GuidePurchaseState.PurchaseState state = mAdapter.getItem(mCurrentIndex).getPurchaseState();
            MenuItem item = menu.findItem(R.id.Menu_DataMgmt_Item);
            if (item != null) {
                // Free basic and preview guides show an upgrade title. All other states show the
                // download title.
                if (state == GuidePurchaseState.PurchaseState.BASIC_FREE || state == GuidePurchaseState.PurchaseState.PREVIEW) {
                    item.setTitle(R.string.coverflow_upgrade);
                } else {
                    item.setTitle(R.string.data_mgmt_download_btn_download);
                }
                item.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true when the data management item was handled here. All other items go to the
        // superclass.
        boolean returnValue = true;
        if (item.getItemId() == R.id.Menu_DataMgmt_Item) {
            updateCurrentSelectedGuide();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Uses the gallery's selected position rather than mCurrentIndex to pick the guide.
     */
    private void updateCurrentSelectedGuide() {
        List<Guide> guides = DataController.getInstance().getGuides(this, null);
        Guide selectedGuide = guides.get(mGallery.getSelectedItemPosition());
        Intent intent = ActivityHelper.createDataManagementIntent(getActivity(), selectedGuide,
                selectedGuide.getName());
        startActivity(intent);
    }

    /*
     * (non-Javadoc)
	 * 
	 * @see com.garsavex.activities.fragments.AbstractGuideBillingFragment#refreshAfterPurchase(int)
	 */
    @Override
    public void refreshAfterPurchase(int message) {
        // Do nothing if the fragment is not attached to an activity
        if (getActivity() == null) {
            return;
        }
        // Only message 25 is acted on. Any other value is ignored.
        if (message == 25) {
            try {
                UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(getApplicationContext());

                // finish() is called only when the user preference getOpenGuideAfterDownload() is
                // true.
                if (usp.getOpenGuideAfterDownload() == true) {
                    finish();
                }

            } catch (Exception e) {
                /*
                 * Catches cases in which refreshAfterPurchase is called after the fragment was detached from its activity.
                 */
                Log.e("garsavex", "Fragment was called after it was detached from activity", e);
            }
        }
    }

    /**
     * Displays an alert after an upgrade was finished.
     */
    public void onUpgradeComplete() {
        new AppPrompter(getActivity()).showUpgradeCompletedPrompt(mAdapter.getItem(mCurrentIndex).getName());
    }
}
