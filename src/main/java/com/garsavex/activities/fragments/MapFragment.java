/*
 * Shows a guide's points on an osmdroid map, with a bottom tab bar that carries an ad banner or an
 * upgrade button, an optional street search over a node index, and a compass that rotates with the
 * device. onCreateView resolves the guide and chapter from the arguments and the intent, loads the
 * map boundaries, builds the MapView and its overlays, and wires the search and tab bar. It then
 * starts a StartupThread that fills the guide overlay off the UI thread and attaches every overlay
 * on the UI thread while a waiting dialog is showing. onResume registers two sensor listeners and
 * onPause unregisters them. The accelerometer listener stores its latest reading in a shared
 * field, which the magnetic listener combines with its own reading to compute the heading it
 * applies to the compass, the overlays and the search list. A network status change resets the
 * maximum zoom and reloads all overlays.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.garsavex.DataController;
import com.garsavex.adapters.LocationPreviewAdapter;
import com.garsavex.adapters.NodeIndexAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.ar.CompassSmoother;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.map.GuideOverlay;
import com.garsavex.map.MapGestureOverlay;
import com.garsavex.map.MapTileProviderDefault;
import com.garsavex.map.NodeIndexOverlay;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapNodeItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.MapTileServerRequest;
import com.garsavex.network.api.MapTileServerResponse;
import com.garsavex.view.MapCompassView;
import com.garsavex.view.NodeIndexAutoCompleteTextView;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Displays the map component with 
 * the location pin overlay. 
 * 
 * Used layout: map_layout.xml
 *
 */
public class MapFragment extends AbstractFragment implements View.OnClickListener, AdListener, AdapterView.OnItemClickListener, View.OnTouchListener {
	
	/**
	 * Bundle key for the view id of the bottom tab button to mark as selected; when it is absent,
	 * the map button is selected.
	 */
	public static final String KEY_SELECTED_TAB = "selectedTab";
	/**
	 * Bundle key; when true, StartupThread fills the guide overlay with populateOrdered, and the
	 * overlay is told to show item numbers.
	 */
	public static final String KEY_SHOW_ITEM_NUMBER = "show_poi_number";
	/**
	 * Bundle key read into mZoomFitAll, which onCreateView passes to setupOverviewZoomLevel for
	 * the first zoom; defaults to true.
	 */
	public static final String KEY_ZOOM_FIT_ALL = "zoom_fit_all";
	/**
	 * Bundle key read into mFitCurrentPosition and passed to the guide overlay in onCreateView.
	 */
	public static final String KEY_FIT_CURRENT_POSITION = "fit_current_position";
	/**
	 * Set to <code>true</code> if you only want to display the back button on the upper left and nothing else.
	 */
	public static final String KEY_SHOW_BACKBUTTON = "show_backbutton";
	public static final String KEY_SHOW_FILTER = "show_filter";
	
	/**
	 * Bundle keys for the serialized chapter and guide, read both in onCreateView and in
	 * onNewIntent.
	 */
	public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
	public static final String KEY_CURRENT_GUIDE = "current_guide";
	/**
	 * Minimum number of milliseconds between two refreshes of the node index list's direction
	 * arrows, measured against mNodeIndexListLastUpdateTime in MagneticFieldListener.
	 */
	public static final int NODE_INDEX_LIST_DIRECTION_ARROW_REDRAW_DELAY = 500;

    /**
     * Fallback zoom levels that setupOverviewZoomLevel picks by the guide's category sub id when
     * it does not fit all items; each is capped at the map's current max zoom.
     */
    public static final int DEFAULT_ZOOMLEVEL_COUNTRY = 7;
    public static final int DEFAULT_ZOOMLEVEL_REGION = 10;
    public static final int DEFAULT_ZOOMLEVEL_CITY = 12;

	// Data taken from the arguments bundle.
	protected ServerSideChapter			    mParentChapter = null;
	/**
	 * onCreateView and onNewIntent take the guide from the parent chapter when neither the
	 * arguments nor the intent supply one.
	 */
	protected Guide					        mGuide = null;


	// hardcoded "POI numbers" flag
    private boolean 	            mShowItemNumber = false;
    /**
     * Copied into the guide overlay once, in onCreateView; reloadData does not set it again on the
     * new overlay.
     */
    private boolean					mFitCurrentPosition = false;
    /**
     * Keeps its default of true when there is no arguments bundle.
     */
    private	boolean					mZoomFitAll = true;
    // indicates whether the guide ships a node index
    private	boolean					mDisplayNodeIndex = false;

	/**
	 * Recreated by reloadData. onResume, onPause and onDestroy all forward to it without a null
	 * check, so onCreateView must have created it first.
	 */
	protected GuideOverlay			mOverlay = null;
    /**
     * Stays null unless mDisplayNodeIndex is true; StartupThread and MagneticFieldListener check
     * for null before using it.
     */
    private NodeIndexOverlay mNodeIndexOverlay = null;
    private MapGestureOverlay		mMapGestureOverlay = null;
    /**
     * Created before setupMapView because the MapView constructor takes it;
     * TileServerURLQueryListener may later replace its tile source.
     */
    private MapTileProviderDefault 	mTileProvider = null;
    private ViewGroup               mMapViewContainer = null;
    private MapView                 mMapView = null;
    /**
     * The most recently started populating thread; the pin toggle in onClick re-adds the guide
     * overlay only after this thread has finished.
     */
    private Thread                  mStartUpThread = null;

    // the single views contained in the mapView
	private ImageView mTogglePinsView = null;
    private MapCompassView mCompassView = null;
    private NodeIndexAutoCompleteTextView mNodeIndexSearchTextView = null;
    private NodeIndexAdapter mNodeIndexAdapter = null;
    private ImageView mNodeIndexSearchClearButton = null;
    private Button mNodeIndexSearchCancelButton = null;

    private	View mNodeIndexSearchContainer = null;
    /**
     * Time in milliseconds of the last node index list refresh; 0 means no refresh has happened
     * yet, so the first qualifying heading change refreshes at once.
     */
    private long mNodeIndexListLastUpdateTime = 0;

    //
    // Ad stuff
    //
    private AdView					mAdView;
	/**
	 * Stays null until onReceiveAd. Once it is set, setupBottomBanner shows the ad view instead of
	 * the upgrade button.
	 */
	private Ad						mAd;


	/**
	 * After setupLowerTabBarContainer runs, this is the button container itself, because inflating
	 * with a root attaches the layout and returns that root.
	 */
	private View					mLowerButtonContainer;
	private ViewGroup				mLowerExtraContainer;
	private Dialog mWaitingDialog;
	
	/**
	 * View id of the bottom button shown as selected; setupLowerTabBarContainer looks it up inside
	 * the inflated bottom buttons.
	 */
	private int mSelectedTabID;
	
	/**
	 * Loaded in onCreateView. Only the two hiding animations, TopSlideUp and BottomSlideDown, get
	 * mMapAnimListener, which sets their views to GONE when they end.
	 */
	private Animation mMapUITopSlideUp = null;
	private Animation mMapUITopSlideDown = null;
	private Animation mMapUIBottomSlideUp = null;
	private Animation mMapUIBottomSlideDown = null;
	/**
	 * Stays null when the guide has no boundary record or loading it fails; the zoom, location and
	 * search code then use fixed fallbacks.
	 */
	private MapBoundaries mBoundaries = null;

    // sensors needed for the compass
    private CompassSmoother         mSmoother = new CompassSmoother();
    private SensorManager 	        mSensorManager = null;
    /**
     * Latest raw sensor arrays; the accelerometer listener writes mAccelerometerValues, and the
     * magnetic listener reads it to build the rotation matrix.
     */
    private float[]                 mAccelerometerValues = null;
    private float[]                 mMagneticFieldValues = null;
    /**
     * The heading last applied by the magnetic listener; initNodeIndexSearch uses it to seed the
     * node index overlay and adapter.
     */
    private double 	                mLatestUserHeading = 0.0D;
    private AccelerometerListener 	mAccelerometerListener = null;
    private MagneticFieldListener 	mMagneticFieldListener = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must run first, because every findViewById call below and the returned mContentView
		// depend on the content view set here.
		setMainContentView(R.layout.map_layout);
		
		// With no arguments bundle, all the flags keep their field defaults and the guide and
		// chapter come only from the intent.
		Bundle bundleData = getArguments();

		// Save the current values of the bundle.
		if (bundleData != null) {
			mParentChapter 		= (ServerSideChapter) bundleData.getSerializable(KEY_SERVER_SIDE_CHAPTER);
			mGuide 		= (Guide) bundleData.getSerializable(KEY_CURRENT_GUIDE);

			// set up the node index.
			GuidePurchaseState purchaseInfo = null;
            try {
                if (mGuide != null) {
                    purchaseInfo = (GuidePurchaseState) mGuide.getPurchaseInfo().first();
                }
            } catch (OrMapperException e) {
                Log.v("garsavex", "Could not retrieve guide purchase info!");
                e.printStackTrace();
            }
            if (purchaseInfo != null) {
                if (purchaseInfo.getTimestampNodeIndex() != null) {
                    // the index is enabled, should the user have access to the feature
                    if (getResources().getBoolean(R.bool.enable_node_index)) {
                        mDisplayNodeIndex = true;
                    }
                }
            }

			// Each flag falls back to the same value as its field default when the key is missing.
			mShowItemNumber 	= bundleData.getBoolean(KEY_SHOW_ITEM_NUMBER,false);
			mFitCurrentPosition = bundleData.getBoolean(KEY_FIT_CURRENT_POSITION, false);
			mZoomFitAll 		= bundleData.getBoolean(KEY_ZOOM_FIT_ALL,true);
			mSelectedTabID 		= bundleData.getInt(KEY_SELECTED_TAB,R.id.SSCList__LowerButtonMap);
		}
		
		// The fields are overwritten with the array returned here: element 0 as the guide and
		// element 1 as the chapter, with the values from the arguments passed in.
		Object[] iData = ActivityHelper.parseIntentData(getActivity().getIntent(), getApplicationContext(), mGuide, mParentChapter);
        mGuide = (Guide) iData[0];
        mParentChapter = (ServerSideChapter) iData[1];
		
		// The tile provider is keyed by the guide's location id, or by the chapter's guide id when
		// no guide was resolved; in that case the guide is then taken from the chapter.
		if (mGuide != null){
			mTileProvider = new MapTileProviderDefault(getActivity(),mGuide.getLocationId());
		}
		else {
			mTileProvider = new MapTileProviderDefault(getActivity(),mParentChapter.getGuideId());
			mGuide = mParentChapter.getGuide();
		}

		// Hook with an empty body in this class; it runs after the guide and chapter are resolved
		// and before any view is built.
		initData(getActivity().getIntent());

        // Try to fetch URL for tile server from API.
        // If fetching fails, the default URL is kept
        getAsync(new MapTileServerRequest(getApplicationContext(), getLanguage()), new TileServerURLQueryListener());
        
    	// Get the MapBoundaries 
        try {
			// Must load before setupMapView, because setupMaxZoomLevel reads mBoundaries to cap
			// the zoom while offline.
			mBoundaries = (MapBoundaries)mGuide.getMapBoundaries().first();
		} catch (OrMapperException e) {
            Log.e("garsavex", "Could not load map boundaries from database!: "
					+ e);
			e.printStackTrace();
		}

    	// The MapView has to exist before the overlays, since GuideOverlay and NodeIndexOverlay
    	// take it in their constructors. The AdView has to exist before setupLowerTabBarContainer
    	// may add it.
    	setupMapView();
    	setupBannerAd();
    	
    	// Created here, but added to the map only by StartupThread, together with the guide
    	// overlay.
    	mMapGestureOverlay = new MapGestureOverlay(this);
    	mOverlay = new GuideOverlay(this, new LocationPreviewAdapter(
				getActivity(), 
				R.id.GoogleMapsActivity__Preview,
				R.id.GoogleMapsActivity__Container, 
				mGuide, 
				mParentChapter,
				mContentView), mMapView);

    	mOverlay.setShowItemNumber(mShowItemNumber);
    	mOverlay.setFitCurrentPosition(mFitCurrentPosition);

    	// The logo and the compass are the same view, so tapping the compass moves the map to the
    	// user's position.
    	findViewById(R.id.GoogleMapsActivity__GarsavexLogo).setOnClickListener(this);
		
		mTogglePinsView = (ImageView)findViewById(R.id.GoogleMapsActivity__PinSwitchIcon);
        mCompassView = (MapCompassView) findViewById(R.id.GoogleMapsActivity__GarsavexLogo);
        mNodeIndexSearchTextView = (NodeIndexAutoCompleteTextView) findViewById(R.id.GoogleMapsActivity__NodeIndexSearch);
        mNodeIndexSearchClearButton = (ImageView) findViewById(R.id.GoogleMapsActivity__NodeIndexSearchClearButton);
        mNodeIndexSearchCancelButton = (Button) findViewById(R.id.GoogleMapsActivity__NodeIndexSearchCancelButton);
        mNodeIndexSearchContainer = findViewById(R.id.GoogleMapsActivity__NodeIndexSearchContainer);

        // Needs the search views looked up just above and mMapView; it also decides whether the
        // search container is visible.
        initNodeIndexSearch();

		setupLowerTabBarContainer();

		mMapUITopSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_up);
		mMapUITopSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_down);
		mMapUIBottomSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_slide_down);
		mMapUIBottomSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_slide_up);

		// Listeners go only on the hiding animations; the showing animations need no end action.
		mMapUIBottomSlideDown.setAnimationListener(mMapAnimListener);
		mMapUITopSlideUp.setAnimationListener(mMapAnimListener);

		// Initial zoom, set before the overlay is filled; StartupThread calls this again with true
		// after populating.
		setupOverviewZoomLevel(mZoomFitAll);

		// The dialog stays up until StartupThread dismisses it, on success or on an
		// OrMapperException.
		showWaitingDialog();
		mStartUpThread = new StartupThread();
		mStartUpThread.start();

		hideTitleBar(true);
		hideNavigationBar(true);

		return mContentView;
	}

    /**
     * When the node index is disabled, the search container is hidden and mNodeIndexOverlay and
     * mNodeIndexAdapter stay null, which the null checks elsewhere rely on.
     */
    private void initNodeIndexSearch() {
        if (mDisplayNodeIndex) {
            final Class<NodeIndexAdapter> cls = NodeIndexAdapter.class;

            mNodeIndexOverlay = new NodeIndexOverlay(this, mMapView);
            mNodeIndexOverlay.setInitialUserHeading(mLatestUserHeading);
            mNodeIndexAdapter = prepareListAdapter(cls);
            mNodeIndexAdapter.setActivity(getActivity());
            mNodeIndexAdapter.setGuideID(mGuide.getLocationId());
            mNodeIndexAdapter.setLayoutInflater(getLayoutInflater());
            mNodeIndexAdapter.setUserHeading(mLatestUserHeading);
            mNodeIndexAdapter.setOnClickListener(this);

            mNodeIndexSearchTextView.setOnItemClickListener(this);
            mNodeIndexSearchTextView.setOnClickListener(this);
            mNodeIndexSearchTextView.setAdapter(mNodeIndexAdapter);
            // Suggestions start appearing after the first typed character.
            mNodeIndexSearchTextView.setThreshold(1);

            mNodeIndexSearchClearButton.setOnClickListener(this);
            // The cancel button and the text field react through onTouch on ACTION_UP, not through
            // onClick.
            mNodeIndexSearchCancelButton.setOnTouchListener(this);
            mNodeIndexSearchTextView.setOnTouchListener(this);

            mNodeIndexSearchTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // not needed in this case
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // not needed in this case
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Keeps the clear button visible only while the field holds text, for example
                    // hidden again after the clear button sets the text to empty.
                    if (s.length() == 0) {
                        mNodeIndexSearchClearButton.setVisibility(View.GONE);
                    }
                    else {
                        mNodeIndexSearchClearButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            mNodeIndexSearchContainer.setVisibility(View.VISIBLE);
        }
        else {
            mNodeIndexSearchContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the view change, with the guide and chapter, every time the fragment starts.
        FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), mGuide, mParentChapter);
    }

    /**
	 * Upgrades the current guide by opening the data management screen.
	 */
	private void upgradeGuide() {
		// Prefers mGuide and otherwise uses the chapter's guide; if neither exists, nothing is
		// started.
		Guide guide = null;
		if(this.mGuide != null) 
			guide = this.mGuide;
		else if(this.mParentChapter != null)
			guide = this.mParentChapter.getGuide();
		
		if(guide != null) {
			Intent dataManageIntent = ActivityHelper.createDataManagementIntent(getActivity(), guide, guide.getName());
			startActivity(dataManageIntent);			
		}
	}

	/**
	 * Adds the upgrade button or the ad banner to the bottom container, depending on whether an ad was received and on the guide's purchase state.
	 */
	private void setupBottomBanner() {
		// With no ad, only PREVIEW and BASIC_FREE guides get the upgrade button; every other
		// purchase state leaves the extra container empty.
		if (mAd == null) {
			if (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.PREVIEW || mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE) {
				// add upgrade button
				View v = getLayoutInflater().inflate(R.layout.ssc_upgrade_view, null);
				Button button = (Button)v.findViewById(R.id.ServerSideChapterActivity_UpgradeBtn);
				button.setOnClickListener(this);
				mLowerExtraContainer.addView(v);
				
				// manipulate text elements in case the user has the basic free sub item
                if (mGuide.getPurchaseState() == GuidePurchaseState.PurchaseState.BASIC_FREE) {
                    // Runs after addView above; the image and text are looked up through
                    // findViewById rather than on v.
                    ImageView img = (ImageView)findViewById(R.id.ServerSideChapterActivity_UpgradeImg);
                    img.setImageResource(R.drawable.basic_free_stamp_grey);

                    TextView text = (TextView)findViewById(R.id.ServerSideChapterActivity_UpgradeText);
                    text.setText(R.string.billing_upgrade_text_basic_free);
                } 				
			}
		}
		else {
			// An ad has arrived, so the ad view takes the place of the upgrade button.
			mLowerExtraContainer.addView(mAdView);
		}
	}
	
	private void setupBannerAd() {
		Log.i("garsavex","setupBannerAD");  				
  		// The ad unit depends on the GUIDE placement, the BANNER type and the guide's purchase
  		// state; the same lookup is repeated below only for logging.
  		mAdView = new AdView(getActivity(), AdSize.BANNER, 
  									AdsHelper.getAdUnit(
  											getActivity(), 
  											AdsHelper.Placement.GUIDE, 
  											AdsHelper.AdType.BANNER, 
  											mGuide.getPurchaseState()));
  		Log.i("garsavex","adunit:"+AdsHelper.getAdUnit(
				getActivity(), 
				AdsHelper.Placement.GUIDE, 
				AdsHelper.AdType.BANNER, 
				mGuide.getPurchaseState()));
  		mAdView.setAdListener(this);
  		// The result comes back through the AdListener callbacks, where onReceiveAd rebuilds the
  		// bottom bar to show the ad.
  		AdsHelper.loadAd(getApplicationContext(), mAdView, AdsHelper.getAdRequestWithAdditionalParams(getActivity(), mGuide,mParentChapter, AdsHelper.Section.MAP));
  		
	}
	
	/**
	 * Looks the container up by id only the first time; setupLowerTabBarContainer also assigns the
	 * field.
	 */
	protected View getLowerButtonContainer() {
		if (mLowerButtonContainer == null) {
			mLowerButtonContainer = (ViewGroup)findViewById(R.id.GoogleMapsActivity__LowerButtonContainer);
		}
		return mLowerButtonContainer;
	}
	
	protected void initData(Intent intent) {
		
	}
	
	/**
	 * Clears the container first so that a repeated call does not stack MapViews. The tile size of
	 * 256 matches the 256 given to XYTileSource in TileServerURLQueryListener. Zooming is done
	 * with multi-touch gestures, not with built-in buttons, and the max zoom follows the current
	 * network status.
	 */
	private void setupMapView() {
		mMapViewContainer = (ViewGroup)findViewById(R.id.GoogleMapsActivity__MapViewContainer);
    	mMapViewContainer.removeAllViews();
    	mMapView = new MapView(getActivity(), 256, new DefaultResourceProxyImpl(getActivity()), mTileProvider);
    	ViewGroup.LayoutParams mapLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
    	mMapViewContainer.addView(mMapView, mapLayoutParams);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);

        setupMaxZoomLevel(getNetworkManager().getStatus(getActivity()));
	}
	
	@Override
	public void onNewIntent(final Bundle arguments) {
		super.onNewIntent(arguments);
		if (arguments != null) {
			mParentChapter = (ServerSideChapter) arguments.getSerializable(KEY_SERVER_SIDE_CHAPTER);
			mGuide = (Guide) arguments.getSerializable(KEY_CURRENT_GUIDE);

			Object[] iData = ActivityHelper.parseIntentData(getActivity().getIntent(), getApplicationContext(), mGuide, mParentChapter);
	        mGuide = (Guide) iData[0];
	        mParentChapter = (ServerSideChapter) iData[1];
	        if (mGuide == null) {
	        	mGuide = mParentChapter.getGuide();
	        }
	        
	        reloadData();
		}
	}
	
	/**
	 * Clears every overlay, including the gesture and node index overlays, because StartupThread
	 * adds all of them again after it populates the new guide overlay.
	 */
	protected void reloadData(){
		
		mMapView.getOverlays().clear();
		mMapView.invalidate();
		mOverlay = new GuideOverlay(this, new LocationPreviewAdapter(
				getActivity(), 
				R.id.GoogleMapsActivity__Preview,
				R.id.GoogleMapsActivity__Container, 
				mGuide, 
				mParentChapter,
				mContentView), mMapView);
		
		// Called with true no matter what mZoomFitAll is, unlike the first zoom in onCreateView.
		setupOverviewZoomLevel(true);
    	mOverlay.setShowItemNumber(mShowItemNumber);
    	    	
    	showWaitingDialog();
		mStartUpThread = new StartupThread();
		mStartUpThread.start();
	}
	
	@Override
	public void onDestroy() {
		// The overlay is finished before the fragment's own teardown.
		mOverlay.onFinish();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mOverlay.onResume();
        // A listener field is set back to null when its sensor is missing or registration fails,
        // so onPause unregisters only the listeners that were actually registered.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mfSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mAccelerometerListener = new AccelerometerListener();

        if (aSensor == null || !mSensorManager.registerListener(mAccelerometerListener,
                aSensor,
                SensorManager.SENSOR_DELAY_UI)) {
            Log.d("garsavex", "registration of acceleration sensor failed");
            mAccelerometerListener = null;
        }

        mMagneticFieldListener = new MagneticFieldListener();

        if (mfSensor == null || !mSensorManager.registerListener(mMagneticFieldListener,
                mfSensor,
                SensorManager.SENSOR_DELAY_UI)) {
            Log.d("garsavex", "registration of magnetic field sensor failed");
            mMagneticFieldListener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOverlay.onPause();

        // Both listeners are unregistered so that no heading updates arrive while the fragment is
        // paused.
        if (mMagneticFieldListener != null) {
            mSensorManager.unregisterListener(mMagneticFieldListener);
        }
        if (mAccelerometerListener != null) {
            mSensorManager.unregisterListener(mAccelerometerListener);
        }
    }

    /**
     * The span gets a 10% margin and is given in microdegrees: a box 0.05 degrees high becomes
     * 0.05 × 1e6 × 1.1 = 55000. Otherwise sub id 4 gives zoom 7, sub id 6 gives 10 and any other
     * gives 12, capped at the max zoom; for example, a city guide offline with a boundary max of
     * 11 gets 11.
     */
    public void setupOverviewZoomLevel (boolean fitAllPois) {
        if (fitAllPois && mOverlay.getCount() > 0) {
            Log.v("garsavex", "DDEBUG BB lat: " + (mOverlay.getBoundingBoxLat() * 1e6));
            Log.v("garsavex", "DDEBUG BB lon: " + (mOverlay.getBoundingBoxLon() * 1e6));
            final float BOUNDING_BOX_FACTOR = 1.1f;
            mMapView.getController().zoomToSpan(((int) (mOverlay.getBoundingBoxLat() * 1e6 * BOUNDING_BOX_FACTOR)),
                    ((int) (mOverlay.getBoundingBoxLon() * 1e6 * BOUNDING_BOX_FACTOR)));
        }
        else {
            int zoomLevel = DEFAULT_ZOOMLEVEL_CITY;

            switch (mGuide.getCategorySubId()) {
                case 4:
                    zoomLevel = DEFAULT_ZOOMLEVEL_COUNTRY;
                    break;
                case 6:
                    zoomLevel = DEFAULT_ZOOMLEVEL_REGION;
                    break;
            }

            if (zoomLevel > mMapView.getMaxZoomLevel()) zoomLevel = mMapView.getMaxZoomLevel();

            mMapView.getController().setZoom(zoomLevel);
        }
	}
	
	/**
	 * A known location inside the guide pans the map there directly. A location far away first
	 * asks for confirmation, and the map pans there on the positive button. With no location, the
	 * location dialog retries with showDialog false, so the retry cannot open the dialog again.
	 */
	private void moveToCurrentPosition(boolean showDialog) {
		LocationManager lm = DataController.getInstance().getLocationManager();
		Location loc = lm.getLastKnownLocation(getActivity());
		
		if(loc != null) {
			final GeoPoint geo = new GeoPoint(loc.getLatitude(), loc.getLongitude());
			// if we are really close to the guide, move to the current position
			// else ask, if the user really wants to move there or to the guide
			if(isLocationInsideBoundaries(loc.getLatitude(), loc.getLongitude())) {
				mMapView.getController().animateTo(geo);
			} else {
				DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							mMapView.getController().animateTo(geo);
						} else if(which == DialogInterface.BUTTON_POSITIVE) {
							dialog.dismiss();
						}
					}
				};
				
				ViewHelper.prepareCommonDialog(getActivity(),getString(R.string.dialog_yes), getString(R.string.dialog_no), "", dialogButtonListener, android.R.drawable.ic_dialog_info, getString(R.string.dialog_info_title), getString(R.string.common_current_location_far_from_guide));
			}
		} else if(showDialog){
			LocationRequiredDialog dialog = new LocationRequiredDialog(lm, getActivity(), null);
			dialog.checkLocationAvailibility(false, true, new Runnable() {
				
				@Override
				public void run() {
					moveToCurrentPosition(false);
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		Log.v("garsavex", "DDEBUG onClick map");
		if (v.getId() == R.id.GoogleMapsActivity__GarsavexLogo) {
			moveToCurrentPosition(true);
		} else if (v.getId() == R.id.GoogleMapsActivity__PinSwitchIcon) {
			 // The toggle is active only after StartupThread has registered it, so mStartUpThread
			 // is set by then. Re-adding waits until populating has finished so that a half-filled
			 // overlay is never shown.
			 List<Overlay> overlays = mMapView.getOverlays();
			 if (overlays.contains(mOverlay)) {
				 mOverlay.onRemove();
				 overlays.remove(mOverlay);
				 mTogglePinsView.setImageResource(R.drawable.icon_map_pins_deactivated);
				 mMapView.invalidate();
			 }
			 else if (!mStartUpThread.isAlive()) {
				 overlays.add(mOverlay);
				 mTogglePinsView.setImageResource(R.drawable.icon_map_pins_activated);
				 mMapView.invalidate();
			 }
		}
		else if(v.getId() == R.id.SSCList__LowerButtonAR) {
			ActivityHelper.startAugmentedRealityViewer(getActivity(), mParentChapter, mGuide);
		}
        else if(v.getId() == R.id.GoogleMapsActivity__NodeIndexSearchClearButton) {
            mNodeIndexSearchTextView.setText("");
        }
        else if(v.getId() == R.id.NodeIndexListItemView__ButtonTakeOver) {
            // The take-over button's tag carries its OsmSearchItem; the text is copied into the
            // field and the cursor is put at its end.
            OsmSearchItem data = (OsmSearchItem) v.getTag();
            mNodeIndexSearchTextView.setText(data.getDisplayName());
            mNodeIndexSearchTextView.setSelection(data.getDisplayName().length());
        }
        else if (v.getId() == R.id.SSCList__LowerButtonList) {
            // The list tab closes this screen.
            finish();
        }
		else if(v.getId() == R.id.ServerSideChapterActivity_UpgradeBtn) {
			upgradeGuide();
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        OsmSearchItem data = (OsmSearchItem) parent.getItemAtPosition(position);
        handleOsmItemClicked(data);
    }

    /**
     * Suggestions exist only when the node index is enabled, so mNodeIndexOverlay is non-null
     * here. The old label view is removed from the MapView before a new one is set, so labels do
     * not pile up.
     */
    private void handleOsmItemClicked(OsmSearchItem data) {
        // generate a GeoPoint from the node index item and move the map to it.
        GeoPoint geo = new GeoPoint(data.getLatitude(),
                data.getLongitude());
        // The pin uses the item's own location id, while the recent-search record below uses the
        // guide's location id.
        MapNodeItem mapFavorite = new MapNodeItem(data.getDisplayName(), data.getLocationId(), data.getLatitude(), data.getLongitude());

        // remove the node label view from the MapView
        final View oldLabelView = mNodeIndexOverlay.getNodeLabelView();
        if (oldLabelView != null) {
            mMapView.removeView(oldLabelView);
        }
        // display a special node index label
        mNodeIndexOverlay.setNodeLabelView(getNodeLabelView(data));
        mNodeIndexOverlay.setCurrentPin(mapFavorite);

        hideSoftTouchKeyboard(mNodeIndexSearchTextView);
        if (mBoundaries != null) {
            // Zooms to the boundaries' max zoom, or to the city level when there are no
            // boundaries.
            mMapView.getController().setZoom((int)mBoundaries.getMaxZoomLevel());
        }
        else {
            mMapView.getController().setZoom(DEFAULT_ZOOMLEVEL_CITY);
        }
        mMapView.getController().setCenter(geo);
        mMapView.postInvalidate();

        // add the selected item to the list of recently selected items
        MapNodeItem recentlySearched = new MapNodeItem(data.getDisplayName(), mGuide.getLocationId(), data.getLatitude(), data.getLongitude());
        recentlySearched.setType(MapNodeItem.MapNodeItemType.RECENTLY_SEARCHED);

        try {
            DatabaseManager databaseManager = DatabaseManager.connectedInstance(mMapView.getContext(), null);
            SelectionArguments sa = new SelectionArguments();
            sa.add("guideId", Integer.valueOf(mGuide.getLocationId()));
            sa.add("name", data.getDisplayName());
            sa.add("typeId", Integer.valueOf(MapNodeItem.MapNodeItemType.RECENTLY_SEARCHED.ordinal()));

            // Deleting every match on guide, name and type before inserting keeps at most one
            // recent-search entry per name and guide; database errors are only printed.
            databaseManager.getResultSet(MapNodeItem.class).search(sa).delete();
            databaseManager.insert(recentlySearched);
        } catch (DatabaseManagerException e) {
            e.printStackTrace();
        } catch (OrMapperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Warns only when the status is ONLINE but the active network is not connected; any exception
     * here is logged and swallowed.
     */
    private void connectivityCheck() {
		try {
			NetworkManager manager = NetworkManager.getInstance(getApplicationContext());
			NetworkManagerInterface.Status status = manager.getStatus(getApplicationContext());
			if (status == NetworkManagerInterface.Status.ONLINE) {
				boolean isNetworkOnline = manager.isActiveNetworkConnected();
				if (!isNetworkOnline) {
					ViewHelper.showInfo(getString(R.string.common_info),
										getString(R.string.map_dialog_no_connectivity), 
										getActivity());
				}
			}
		} catch (Exception e) {
			Log.e("garsavex", "MapActivity, could not show network connectivity warning",e);
		}
	}

    /**
     * The max zoom is reset first, then reloadData rebuilds the overlays, which shows the waiting
     * dialog again and starts a new StartupThread.
     */
    @Override
    public void onNetworkStatusChanged(final NetworkManagerInterface.Status oldStatus,
            final NetworkManagerInterface.Status newStatus) {

        setupMaxZoomLevel(newStatus);
        reloadData();
    }
	
	/**
	 * Runs from onCreateView and again from onReceiveAd. Both containers are emptied first, so
	 * rebuilding never duplicates the banner or the buttons.
	 */
	public void setupLowerTabBarContainer() {
		final LinearLayout container = (LinearLayout)findViewById(R.id.GoogleMapsActivity__LowerButtonContainer);
		container.removeAllViews();
		container.removeAllViewsInLayout();
		container.setOrientation(LinearLayout.VERTICAL);
		mLowerExtraContainer = (LinearLayout)mContentView.findViewById(R.id.GoogleMapsActivity__LowerExtraContentContainer);
		mLowerExtraContainer.removeAllViews();
		setupBottomBanner();
		// Inflating with the container as root attaches the buttons and returns the container, so
		// mLowerButtonContainer is the same LinearLayout.
		mLowerButtonContainer = getLayoutInflater().inflate(R.layout.ssc_bottom_buttons, container);
		mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonList).setOnClickListener(this);
		mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonMap).setOnClickListener(this);
		
		// The AR button is wired only when the enable_AR_viewer resource allows it; otherwise it
		// is removed from the layout with GONE.
		if (getResources().getBoolean(R.bool.enable_AR_viewer)) {
			mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAR).setOnClickListener(this);
		}
		else {
			mLowerButtonContainer.findViewById(R.id.SSCList__LowerButtonAR).setVisibility(View.GONE);
		}

		((Button)mLowerButtonContainer.findViewById(mSelectedTabID)).setSelected(true);
		// The whole bar is hidden when the screen was opened from the POI detail screen and the
		// resource flag does not override that.
		if (!shouldDisplayBottomButtons()){
			container.setVisibility(View.GONE);
		}
		else {
			container.setVisibility(View.VISIBLE);
		}
		
		
	}

	/**
	 * The ad lifecycle callbacks only log, except onReceiveAd.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {
        Log.i("garsavex","onDismissScreen"+arg0);  				
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        Log.i("garsavex","onFailedToReceiveAd"+arg0);  				
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
        Log.i("garsavex","onLeaveApplication"+arg0);  				
	}

	@Override
	public void onPresentScreen(Ad arg0) {
        Log.i("garsavex","onPresentScreen"+arg0);  				
	}

	@Override
	public void onReceiveAd(Ad arg0) {
        Log.i("garsavex","onReceiveAd"+arg0);  				
		// Storing the ad before rebuilding makes setupBottomBanner take the ad branch.
		mAd = arg0;
		setupLowerTabBarContainer();
	}

    @Override
    public void showWaitingDialog() {
        // Every call dismisses the previous dialog, then creates a new one and stores it in
        // mWaitingDialog.
        dismissWaitingDialog();
        // Creates an indeterminate progress dialog whose cancelability comes from
        // isDialogWaitCancelable.
        mWaitingDialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text), true);
        mWaitingDialog.setCancelable(isDialogWaitCancelable());
        mWaitingDialog.show();
    }

    @Override
    public void dismissWaitingDialog() {
        // The field still refers to the dialog after it is dismissed; the callers in StartupThread
        // wrap this call in try/catch.
        if(mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

	/**
	 * Checks if a given location is inside the chosen guide's boundaries.
	 * 
	 * Uses the map boundaries from the database if available, otherwise the distance
	 * from the guide's center.
	 * 
	 * @param currentLatitude current latitude of the user
	 * @param currentLongitude current longitude of the user
	 * @return true if the location is within the guide, false otherwise
	 */
	private boolean isLocationInsideBoundaries(double currentLatitude, double currentLongitude) {
		// Both Location objects are built before the branch, though only the distance fallback
		// uses them.
		boolean isInside = false;
		
		// location of the user
		Location current = new Location("CurrentLocation");
		// center of the guide
		Location guideCenter = new Location("GuideCenter");
		
		current.setLatitude(currentLatitude);
		current.setLongitude(currentLongitude);
		guideCenter.setLatitude(mGuide.getLatitude());
		guideCenter.setLongitude(mGuide.getLongitude());
		
		if(mBoundaries != null) {
			// Inclusive box test that expects the upper-left corner to have the larger latitude
			// and the smaller longitude; with corners (52.6, 13.1) and (52.3, 13.8), the point
			// (52.5, 13.4) passes all four checks.
			if(currentLatitude >= mBoundaries.getBottomRightLatitude() 
					&& currentLatitude <= mBoundaries.getUpperLeftLatitude() 
					&& currentLongitude >= mBoundaries.getUpperLeftLongitude() 
					&& currentLongitude <= mBoundaries.getBottomRightLongitude()) {
				
				// location is within boundaries defined at the database
				isInside = true;
				Log.v("garsavex", "LOCATE ME: Using map boundaries from database");
			}
		} else {
			// distanceTo returns meters, compared with the map_boundaries_fallback_distance_m
			// resource.
			if(current.distanceTo(guideCenter) <= getResources().getInteger(R.integer.map_boundaries_fallback_distance_m)) {
				// location is within the set defined radius
				isInside = true;
				Log.v("garsavex", "LOCATE ME: Using distance from guide center");
			}
		}
		
		return isInside;
	}

    /**
     * Creates a label view with additional information about the selected node index item.
     *
     * @param data node index item data
     * @return the view that the label is rendered into
     */
    private View getNodeLabelView(OsmSearchItem data) {
        // Each call inflates a new label; handleOsmItemClicked removes the previous one from the
        // MapView.
        LinearLayout nodeLabelView = (LinearLayout) inflate(getLayoutInflater(), R.layout.node_index_label, null);
        RelativeLayout nodeLabelDistanceContainer = (RelativeLayout) nodeLabelView.findViewById(R.id.NodeIndexLabel_DistanceContainer);

        TextView nodeLabelName = (TextView) nodeLabelView.findViewById(R.id.NodeIndexLabel__NameTextView);
        TextView nodeLabelBoundary = (TextView) nodeLabelView.findViewById(R.id.NodeIndexLabel__BoundaryTextView);
        TextView nodeLabelDistance = (TextView) nodeLabelView.findViewById(R.id.NodeIndexLabel__DistanceTextView);

        // set the values
        nodeLabelName.setText(data.getDisplayName());
        if (data.getBoundary() != null)
        {
            nodeLabelBoundary.setText(data.getBoundary().getBoundaryName());
        }
        else
        {
            // With no boundary, the boundary line is hidden instead of being left empty.
            nodeLabelBoundary.setVisibility(View.GONE);
        }

        // get the distance of the item and set it; hide the container if there is none
        float distance = LocationManager.calculateDistance(data.getLongitude(), data.getLatitude(), 0);
        // A distance of exactly 0 is treated as no distance, and the whole distance row is hidden.
        if (distance == 0f) {
            nodeLabelDistanceContainer.setVisibility(View.GONE);
        }
        else {
            nodeLabelDistance.setText(ViewHelper.distanceStringRepresentation(distance));
        }

        return  nodeLabelView;
    }

	/**
	 * Hides the top search bar and the bottom buttons
	 * 
	 * @param hide true to hide the bars, false to show them
	 */
	public void hideMapUI(boolean hide) {
		// Each bar is made INVISIBLE and then animated out; mMapAnimListener switches it to GONE
		// when the animation ends.
		if (hide) {			
			hideStreetSearchControls(true);
			
			// hide the bottom (map - ar - list) buttons
			if (mLowerButtonContainer.getVisibility() == View.VISIBLE) {
				mLowerButtonContainer.setVisibility(View.INVISIBLE);
				mLowerButtonContainer.startAnimation(mMapUIBottomSlideDown);
			}
			
			// hide the top bar which contains the street search
			if (mNodeIndexSearchContainer.getVisibility() == View.VISIBLE) {
				mNodeIndexSearchContainer.setVisibility(View.INVISIBLE);
				mNodeIndexSearchContainer.startAnimation(mMapUITopSlideUp);
			}
		}
		else if (getResources().getBoolean(R.bool.enable_map_bottom_buttons_on_call_from_details) || shouldDisplayBottomButtons()) {
		// only show the bars again if the bottom buttons are supposed to be displayed
			if (mLowerButtonContainer.getVisibility() == View.GONE) {	
				mLowerButtonContainer.setVisibility(View.VISIBLE);
				mLowerButtonContainer.startAnimation(mMapUIBottomSlideUp);
			}
			
			// show the top bar which contains the street search
			if (mNodeIndexSearchContainer.getVisibility() == View.GONE && mDisplayNodeIndex) {
				mNodeIndexSearchContainer.setVisibility(View.VISIBLE);
				mNodeIndexSearchContainer.startAnimation(mMapUITopSlideDown);
			}
		}
	}

    /**
     * This helps to hide the cancel button and the auto complete text view. If this method is called with hide == false
     * the cancel button and text view will pop up again.
     *
     * @param hide true if controls are supposed to be hidden, else false
     */
    private void hideStreetSearchControls(boolean hide) {
        // Showing opens the suggestion drop-down, and shows the clear button only when the field
        // already holds text.
        if (!hide) {
            mNodeIndexSearchCancelButton.setVisibility(View.VISIBLE);
            if (mNodeIndexSearchTextView.length() > 0) {
                mNodeIndexSearchClearButton.setVisibility(View.VISIBLE);
            }
            mNodeIndexSearchTextView.showDropDown();
        }
        else {
            // Hiding acts only while the cancel button is visible, which is the state in which the
            // search controls are shown.
            if (mNodeIndexSearchCancelButton.getVisibility() == View.VISIBLE) {
                mNodeIndexSearchTextView.dismissDropDown();
                hideSoftTouchKeyboard(mNodeIndexSearchTextView);
                mNodeIndexSearchClearButton.setVisibility(View.GONE);
                mNodeIndexSearchCancelButton.setVisibility(View.GONE);
            }
        }
	}
	
	private boolean shouldDisplayBottomButtons() {
		// The buttons are hidden only when the resource flag is off and the CallingActivity extra
		// names POIDetailFragment. When the flag is off, this requires the intent to carry extras.
		return (getResources().getBoolean(R.bool.enable_map_bottom_buttons_on_call_from_details) ||
                getActivity().getIntent().getExtras().getString("CallingActivity") == null) || 
				!getActivity().getIntent().getExtras().getString("CallingActivity").equals(POIDetailFragment.class.getName());
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP counts. The text field then reveals its controls and gets the event
        // passed on; the cancel button hides them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == mNodeIndexSearchTextView.getId()) {
                hideStreetSearchControls(false);
                mNodeIndexSearchTextView.onTouchEvent(event);
            }
            else if (v.getId() == R.id.GoogleMapsActivity__NodeIndexSearchCancelButton) {
                hideStreetSearchControls(true);
            }
        }
        // Returns false so that the views still run their own touch handling.
        return false;
    }
	
	/**
	 * When the tile server request fails or returns no URL, the tile source set up by
	 * MapTileProviderDefault stays in use.
	 */
	private final class TileServerURLQueryListener implements ConnectionListener<MapTileServerResponse> {

		@Override
		public void onStart(
				Request<MapTileServerResponse> request) {
		}

		@Override
		public void onCancel(
				Request<MapTileServerResponse> request) {
		}

		@Override
		public void onError(
				Request<MapTileServerResponse> request,
				Exception exception) {
			Log.e("garsavex", "Could not fetch URL for tile server from API, using default.");
		}

		@Override
		public void onFinish(
				Request<MapTileServerResponse> request,
				MapTileServerResponse response) {
			if (response != null && !response.requestFailed()) {
				String url = response.getTileServer();
				if (!TextUtils.isEmpty(url)) {
					Log.d("garsavex", "got new tile server from API:" + url);
					// The new source serves PNG tiles of 256 pixels for zoom levels 0 to 18 from
					// the URL the server returned.
					mTileProvider.setTileSource(new XYTileSource("tiles", ResourceProxy.string.mapnik, 0, 18, 256, ".png", url));
				}
			}

			// A server message is shown whether or not a URL arrived, and it is posted to the UI
			// thread for display.
			String message = null;
			if (response != null) {
				message = response.getMessage();
			}
			if (!TextUtils.isEmpty(message)) {
				final String msg = message;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					    showInfo(msg);	
					}
				});
			}
		}
	}
	
	/**
	 * Completes hideMapUI by turning INVISIBLE into GONE once each hiding animation ends; the show
	 * branch of hideMapUI relies on that GONE state.
	 */
	private Animation.AnimationListener mMapAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {		
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
            // The keyboard is hidden again when the search bar finishes sliding away.
            if (animation.equals(mMapUITopSlideUp)) {
                hideSoftTouchKeyboard(mNodeIndexSearchTextView);
                mNodeIndexSearchContainer.setVisibility(View.GONE);
            }
			if (animation.equals(mMapUIBottomSlideDown)) {
				mLowerButtonContainer.setVisibility(View.GONE);
			}
		}		
	};
	
	/**
	 * Fills the guide overlay on this background thread, then does all view work inside
	 * runOnUiThread. On an OrMapperException, no overlay is added and an error is shown instead.
	 */
	private final class StartupThread extends Thread {
		
		@Override
		public void run() {
			// Waits half a second before populating.
			SystemClock.sleep(500);
			try {
				if (mShowItemNumber) {
					mOverlay.populateOrdered(mParentChapter, mGuide);
				}
				else {
					mOverlay.populate(mParentChapter, mGuide);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Overlays are added again after each populate, because reloadData clears
						// the whole list.
						mMapView.getOverlays().add(mMapGestureOverlay);
						mMapView.getOverlays().add(mOverlay);
						if (mNodeIndexOverlay != null) {
                            mMapView.getOverlays().add(mNodeIndexOverlay);
                        }
						// The pin toggle is wired only now, so onClick never sees it before a
						// populate has finished.
						mTogglePinsView.setOnClickListener(MapFragment.this);
						// Zooms to fit all items and centers the map, then zoomToFitVisibleItems
						// makes a final adjustment against the boundaries.
						setupOverviewZoomLevel(true);
						GeoPoint center = new GeoPoint(mOverlay.getMapCenterLatitude(), mOverlay.getMapCenterLongitude());
						mMapView.getController().setCenter(center);

                        mOverlay.showItems(true);
                        mOverlay.zoomToFitVisibleItems(mMapView.getController(), mBoundaries);

						mMapView.invalidate();
						
                        // The dialog may already be gone, so a failure here is only logged.
                        try {
                            dismissWaitingDialog();
                        } catch (Exception e) {
                            // somebody must have dismissed the dialog already
                            Log.d("garsavex", "Somebody else dismissed the dialog already? " + e.getMessage());
                        }
						// The connectivity warning appears only after the map is ready.
						connectivityCheck();
					}
				});
			} catch (OrMapperException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        try {
                            dismissWaitingDialog();
                        } catch (Exception e) {
                            // somebody must have done that for us already
                            Log.d("garsavex", "Somebody else dismissed the dialog already? " + e.getMessage());
                        }
						ViewHelper.showError("", getString(R.string.common_error),
								getActivity());
					}
				});
			}
		}
	}

    /**
     * Does no computation; it only keeps the latest accelerometer array for MagneticFieldListener
     * to use as gravity.
     */
    private class AccelerometerListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelerometerValues = event.values;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Turns each magnetic reading into a display-adjusted, smoothed, declination-corrected heading
     * in degrees, and pushes it to the compass, the overlays and the node index list.
     */
    private class MagneticFieldListener implements SensorEventListener {
        /**
         * Heading changes of this many degrees or fewer are ignored.
         */
        private  static final int INVALIDATE_DEGREE_THRESHOLD = 5;

        /**
         * The heading last pushed to the views, compared against each new heading.
         */
        private float mRotation = 0.f;
        /**
         * Built lazily from the first known location and never rebuilt afterwards; while it is
         * null, no declination is added.
         */
        private GeomagneticField mGeomagneticField = null;

        @Override
        @SuppressLint("NewApi")
        public void onSensorChanged(SensorEvent event) {
            if (mGeomagneticField == null) {
                LocationManager locationManager = DataController.getInstance().getLocationManager();
                Location loc = locationManager.getLastKnownLocation(getApplicationContext());

                if (loc != null) {
                    mGeomagneticField = new GeomagneticField((float) loc.getLatitude(),
                            (float) loc.getLongitude(),
                            (float) loc.getAltitude(),
                            System.currentTimeMillis());
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagneticFieldValues = event.values;

                // R is the 3×3 rotation matrix and values receives azimuth, pitch and roll in
                // radians.
                float[] R = new float[9];
                float[] values = new float[3];

                // The rotation matrix needs an accelerometer reading as the gravity vector.
                if (mAccelerometerValues != null) {
                    SensorManager.getRotationMatrix(R, null, mAccelerometerValues, mMagneticFieldValues);
                }
                else {
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, R);
                }

                SensorManager.getOrientation(R, values);

                // The azimuth is values[0], in radians; for example, 0.5 rad becomes about 28.6
                // degrees.
                double rotation = Math.toDegrees(values[0]);

                rotation = compensateDisplayRotation(rotation);

                // smooth the value a bit
                rotation = mSmoother.average(rotation);

                // correct by the magnetic declination, if known
                if (mGeomagneticField != null) {
                    // Declination is added after smoothing, so the smoother only ever sees
                    // uncorrected magnetic headings.
                    rotation += mGeomagneticField.getDeclination();
                }

                // Only changes above 5 degrees are applied: with mRotation at 10, a new heading of
                // 14 is ignored and 16 is applied.
                if (Math.abs(mRotation - rotation) > INVALIDATE_DEGREE_THRESHOLD) {
                    mRotation = (float) rotation;
                    mCompassView.setRotation(mRotation);
                    mOverlay.setCompassOrientation(mRotation);
                    mLatestUserHeading = (double) mRotation;

                    // throttle refreshing the direction arrows in the node index list
                    if (mNodeIndexAdapter != null && (System.currentTimeMillis() - mNodeIndexListLastUpdateTime) > NODE_INDEX_LIST_DIRECTION_ARROW_REDRAW_DELAY) {
                        mNodeIndexAdapter.updateUserHeadingAndRefreshList(rotation);
                        mNodeIndexListLastUpdateTime = System.currentTimeMillis();
                    }
                    if (mNodeIndexOverlay != null && mNodeIndexOverlay.isPopupVisible()) {
                        mNodeIndexOverlay.updateArrowOrientation(rotation);
                    }
                    // postInvalidate asks the MapView to redraw through a posted call instead of
                    // invalidate.
                    mMapView.postInvalidate();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        /**
         * Adjusts the azimuth to the current display rotation.
         */
        @SuppressLint("NewApi")
        private double compensateDisplayRotation(double rotation) {
            final int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

            switch (displayRotation) {
                case Surface.ROTATION_90:
                    rotation += 90.0;
                    break;
                case Surface.ROTATION_180:
                    rotation = -rotation;
                    break;
                case Surface.ROTATION_270:
                    rotation -= 90.0;
                    break;
            }

            if (rotation > 180) {
                rotation -= 360;
            }
            else if (rotation < -180) {
                rotation += 360;
            }

            return rotation;
        }
    }

	/**
	 * Online allows zoom up to 22. Offline, the boundaries' max zoom is used when it is positive,
	 * for example 16, and 12 is used when it is 0. With no boundaries or any other status, the
	 * current max zoom is kept.
	 */
	private void setupMaxZoomLevel(NetworkManagerInterface.Status status) {
        // in case the user is online, the max zoom level is set very high
        if (status == NetworkManagerInterface.Status.ONLINE) {
            mMapView.setMaxZoomLevel(22);
        }
        // if the user is offline, limit the max zoom level to the one of the map boundaries
        else if (status == NetworkManagerInterface.Status.OFFLINE) {
            if (mBoundaries != null && mBoundaries.getMaxZoomLevel() > 0)
            {
                mMapView.setMaxZoomLevel((int)mBoundaries.getMaxZoomLevel());
            }
            else if (mBoundaries != null && mBoundaries.getMaxZoomLevel() == 0)
            {
                mMapView.setMaxZoomLevel(12);
            }
        }
    }
}
