/*
 * Builds an augmented reality screen that places points of interest around the user and lets a
 * seek bar set how far the view reaches. The points come either from a chapter tree or from the
 * guide's sorted locations. They become geo objects with one icon per category and are fed to both
 * the AR view and a distance filter. A background LayerManager thread builds the layer once while
 * a wait dialog shows. After that it maps seek bar positions to distances on an exponential scale.
 * Location updates set the observer's position and altitude and refresh the filter off the UI
 * thread, with mARView serving as the shared lock around filter changes. onResume checks sensors
 * and location first and only then starts the layer. onNewIntent clears the filter and the layer
 * manager so the next resume rebuilds both.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.ARListener;
import at.velrelia.ar.ARMode;
import at.velrelia.ar.ARObjectFactory;
import at.velrelia.ar.Projection;
import at.velrelia.ar.filter.SegmentedPoiFilter;
import at.velrelia.ar.view.ARSelectionListener;
import at.velrelia.ar.view.ARView;

import com.garsavex.DataController;
import com.garsavex.adapters.LocationPreviewAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.ar.CompassSmoother;
import com.garsavex.ar.CompassView;
import com.garsavex.ar.DistancePOIFilter;
import com.garsavex.ar.PoiDrawableRenderer;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AugmentedRealityActivity extends AbstractFragmentActivity
	implements ARListener, ARSelectionListener, BestAvailableLocationListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * Orders objects nearest first, measured from the last known location taken when the
	 * comparator is built. With no location every pair compares equal, so a stable sort keeps the
	 * input order.
	 */
	private class ArGeoObjectComparator implements Comparator<ARGeoObject>{
		
		/**
		 * Read once at construction, so one sort measures every object against the same fixed
		 * point.
		 */
		private Location mCurrentLocation = mLocationManager.getLastKnownLocation(AugmentedRealityActivity.this);
		
		@Override
		public int compare(ARGeoObject object, ARGeoObject object2) {
			if(mCurrentLocation == null){
				return 0;
			}
			Location locA = new Location("gps");
			Location locB = new Location("gps");
			locA.setLatitude(object.getLatitude());
			locA.setLongitude(object.getLongitude());
			locB.setLatitude(object2.getLatitude());
			locB.setLongitude(object2.getLongitude());
			// Altitude is copied onto the two points only when the device location has one and
			// both objects have a nonzero height, which is treated here as unknown.
			if(mCurrentLocation.hasAltitude() && object.getHeight()!=0 && object2.getHeight()!=0){
				locA.setAltitude(object.getHeight());
				locB.setAltitude(object2.getHeight());
			}
			float distA =  mCurrentLocation.distanceTo(locA);
			float distB =  mCurrentLocation.distanceTo(locB);
			// Ascending order: a point 120 m away sorts before one 800 m away.
			return Float.valueOf(distA).compareTo(Float.valueOf(distB));
		}
	}
	
	/**
	 * Loads the POI layer on its own thread, then owns the mapping between seek bar positions and
	 * view distances. The mapping works out to min·B^p, where min is the nearest distance shrunk
	 * by the margin.
	 */
	private class LayerManager extends Thread implements SegmentedPoiFilter.SegmentsChangedListener{
		/**
		 * Shrinks the nearest distance and widens the farthest one by ten percent, so both end
		 * POIs fall inside the slider range.
		 */
		private static final float ROUNDING_MARGIN = 1.1f;
		/**
		 * At or below this many meters the filter shows every POI in range instead of capping the
		 * count.
		 */
		private static final float PROXIMITY_TO_SHOW_ALL = 300;
		private List<ARGeoObject> mPointList = null;
		private double mExponentialSeekBarBaseA = 0;
		private double mExponentialSeekBarBaseB = 0;
		
		/**
		 * Since A = min/B, this returns min·B^p. Example with min 100, max 10000 and a bar max of
		 * 100: B = 100^(1/100) ≈ 1.047, position 0 gives 100 m, 50 gives 1000 m and 100 gives
		 * 10000 m.
		 */
		public float getMaxViewDistance(int seekBarPosition) {
			return (float) (mExponentialSeekBarBaseA * Math.pow(mExponentialSeekBarBaseB, seekBarPosition+1));
		}
		
		/**
		 * Inverse of getMaxViewDistance: log base B of (distance/A), minus one. The int cast
		 * truncates toward zero, so in the example above 1000 m maps to about position 50.
		 */
		public int getSeekBarPosition(double distance) {
			return (int) (Math.log10(distance/mExponentialSeekBarBaseA)/Math.log10(mExponentialSeekBarBaseB))-1;
		}
		
		/**
		 * The chapter tree is used when a chapter was given, otherwise up to MAX_LOADED_POIS guide
		 * locations. The list must be handed to the filter by initLayer(list) before initSeekBar
		 * reads the filter's distances.
		 */
		private void initLayer() throws OrMapperException {
			List<ARGeoObject> pointList = new ArrayList<ARGeoObject>();
			ARObjectFactory arObjectFactory = ARObjectFactory.getInstance();
			if(mParentChapter!=null){
				addServerSideChapterPoints(pointList, arObjectFactory, mParentChapter);
			}else{
				List<GuideLocation> locations = mGuide.getSortedLocations(MAX_LOADED_POIS, true, true);
				Projection projection = mARView.getAR().getProjection();
				for(GuideLocation location : locations){
					addServerSideChapterPoint(pointList, projection, arObjectFactory, location, location.getName(), location.getCategorySubName());
				}
			}
			initLayer(pointList);
			// Assigned only after the filter holds the points, so onLocationChanged does nothing
			// until loading has finished.
			mPointList = pointList;
			
			initSeekBar(true); // calls updateLOS
			
			// The filter needs the view's observer to measure distances, and it is then attached
			// as the layer's post filter.
			mSegmentationFilter.setObserver(mARView.getObserver());
			mARView.getLayer().setPostFilter(mSegmentationFilter);
			mSegmentationFilter.setSegmentsChangedListener(this);
		}

		/**
		* Refreshes the POI filter and the seek bar range in the background.
		*/
		public void onLocationChanged() {
			// Still null while the layer is loading, so location updates that arrive earlier are
			// skipped.
			if(mPointList!=null) {
				new Thread() { 
				
					public void run() {
						// Holds the same lock as the activity's onLocationChanged and initLayer
						// while the POI list is handed to the filter.
						synchronized (mARView){
							mSegmentationFilter.setPois(mPointList);
							
							// The seek bar and the text it updates are views, so the range refresh
							// is posted to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									initSeekBar(false);
								}
							});
						}
					}
				}.start();		
			}			
		}
		
		/**
		 * Rebuilds the exponential scale from the filter's nearest and farthest distances. With
		 * setPosition the slider jumps to the distance that covers the first MAX_DISPLAYED_POIS
		 * points. Without it the slider stays put and its distance is recomputed, since a new
		 * location can move the whole range.
		 */
		public void initSeekBar(boolean setPosition) {
			int maxValue = mSeekBar.getMax();
			double minDistance = mSegmentationFilter.getNearestPoiDistance()/ROUNDING_MARGIN; 
			double maxDistance = mSegmentationFilter.getMaxDistance()*ROUNDING_MARGIN;
			
			Log.v("garsavex", "min "+minDistance+", max "+maxDistance+" over "+maxValue);

			// B is the per-step growth factor: B^maxValue spans exactly from minDistance to
			// maxDistance.
			mExponentialSeekBarBaseB = Math.pow(maxDistance/minDistance, 1.0/maxValue);
			mExponentialSeekBarBaseA = minDistance/mExponentialSeekBarBaseB;
			if(setPosition) {
				double distances[] = mSegmentationFilter.getDistances();
				
				// With at least twenty points the starting range reaches the twentieth nearest
				// plus the margin: 800 m becomes 880 m. With fewer points it stays at the widened
				// farthest distance.
				if(distances.length>=MAX_DISPLAYED_POIS) {
					maxDistance = distances[MAX_DISPLAYED_POIS-1]*ROUNDING_MARGIN;
				}
				
				int position = getSeekBarPosition(maxDistance);
				mSeekBar.setProgress(position);
				Log.v("garsavex", "seekbar for distance "+maxDistance+" is "+position);
				updateLOS((int) maxDistance);
			}
			else {
				int position = mSeekBar.getProgress();
				double distance = getMaxViewDistance(position);
				Log.v("garsavex", "new distance for position "+position+" is "+distance);
				updateLOS((int) distance);
			}
		}

		/**
		 * Sorts nearest first, so when the view rejects the list, dropping the last element
		 * removes the farthest point. The loop retries until the view accepts the list.
		 */
		private void initLayer(List<ARGeoObject> pointList) {
			Log.i("garsavex", "Adding "+pointList.size()+" POIs to the AR View, ssc="+mParentChapter+", guide="+mGuide);
			boolean success = false;
			
			Collections.sort(pointList, new ArGeoObjectComparator());

			while(!success){
				try{
					mARView.setARObjects(pointList);
					success = true;
				}catch(IllegalArgumentException e){
					// workaround for ARView-Android bug
					ARGeoObject removed = pointList.remove(pointList.size()-1);
					Log.d("garsavex", "do to ar sorting bug, removed "+removed.getName()+", "+removed.getID());
				}
			}
			synchronized (mARView) {
				mSegmentationFilter.setPois(pointList);
			}
			// The compass gets the filter's full range and the POIs the filter currently shows in
			// AR mode.
			mCompassView.setDistance(mSegmentationFilter.getMaxDistance());
			mCompassView.setPoiList(mSegmentationFilter.getVisiblePois(ARMode.AR));
			// The layer is enabled only after the view, the filter and the compass all hold the
			// points.
			mARView.getLayer().setEnabled(true);
		}

		/**
		 * A chapter without children contributes its own location. Each child that is not a
		 * location item and has children of its own is expanded recursively. Any other child adds
		 * one point, and the loop at that level stops once the shared list holds more than
		 * MAX_DISPLAYED_POIS points.
		 */
		private void addServerSideChapterPoints(List<ARGeoObject> pointList, ARObjectFactory arObjectFactory, ServerSideChapter parentChapter) throws OrMapperException {
			List<? extends ServerSideChapter> sscList = parentChapter.getChildChapters();
			Projection projection = mARView.getAR().getProjection();
			if(sscList.size()==0){
				addServerSideChapterPoint(pointList, projection, arObjectFactory, parentChapter.getLocation(), parentChapter.getTitle(), parentChapter.getCategorySubName());
				return;
			}
			for(ServerSideChapter serverSideChapter : sscList){
				if(serverSideChapter.getItemType()!=ServerSideChapter.ListItemType.LocationListItem && serverSideChapter.hasChildren()){
					addServerSideChapterPoints(pointList, arObjectFactory, serverSideChapter);
				}else{
					addServerSideChapterPoint(pointList, projection, arObjectFactory, serverSideChapter.getLocation(), serverSideChapter.getTitle(), serverSideChapter.getCategorySubName());
					if(pointList.size()>MAX_DISPLAYED_POIS){
						break;
					}
				}
			}
		}
		
		/**
		 * Skips null locations, locations at exactly 0,0 and the guide's own location. Icons are
		 * cached by category sub id. A renderer is registered on the projection under the category
		 * sub name only the first time that id is seen, so later points of the same category reuse
		 * it.
		 */
		private void addServerSideChapterPoint(List<ARGeoObject> pointList, Projection projection, ARObjectFactory arObjectFactory, com.garsavex.models.Location location, String name, String categorySubName) throws OrMapperException{
			if(location!=null && (location.getLatitude()!=0 || location.getLongitude()!=0) && location.getLocationId() != mGuide.getLocationId()){
				int iconResourceId = ViewHelper.getIcon(location);
				BitmapDrawable icon = mIconCache.get(location.getCategorySubId());
				if(icon == null){
					icon = (BitmapDrawable) getResources().getDrawable(iconResourceId);
					mIconCache.put(location.getCategorySubId(), icon);
					projection.setPoiRenderer(categorySubName, new PoiDrawableRenderer(AugmentedRealityActivity.this, icon));
				}
				double elevation = location.getElevation();
				// An elevation of zero counts as unknown and falls back to the guide's elevation.
				if(elevation == 0){
					elevation = mGuide.getElevation(); 
				}
				ARGeoObject pnt = arObjectFactory.getPoint(location.getLatitude(), location.getLongitude(), elevation, categorySubName, name);
				pnt.setID(location.getLocationId());
				pointList.add(pnt);
			}
		}
		
		/**
		 * Synchronized on the manager. The wait dialog is shown before loading and dismissed
		 * afterwards, with the lower bar fading out. If an OrMapperException occurs, the dialog is
		 * dismissed and a generic error is shown instead.
		 */
		@Override
		public void run(){
			synchronized(this) {
				try{
					runOnUiThread(new Runnable(){
						public void run(){
							showDialog(DIALOG_WAIT);
						}
					});
					
					initializeAndStart();
					
					runOnUiThread(new Runnable(){
						public void run(){
							mLowerBar.startAnimation(mFadeOutAnimation);
							safeDismissDialog(DIALOG_WAIT);
						}
					});
				}catch(final OrMapperException e){
					Log.e("garsavex", "could not init ar layer", e);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							safeDismissDialog(DIALOG_WAIT);
							showError(getString(com.garsavex.android.bestofberlin.R.string.common_error));
						}
					});
				}
			}
		}

		/**
		 * Order matters: the points are loaded first, then the projection gets its line-of-sight
		 * bounds, then the observer is placed, and only then is the view started and resumed.
		 * mLayerManager is set before this thread starts, so the location call here takes the
		 * branch that fixes the altitude.
		 */
		private void initializeAndStart() throws OrMapperException {
			initLayer();

			Projection proj = mARView.getProjection();
			if(proj!=null){
				proj.setMinLineOfSight((int) (mSegmentationFilter.getNearestPoiDistance()));
				proj.setMaxLineOfSight((int) (mSegmentationFilter.getMaxDistance()));
			}
			
			LocationManager locationManager = DataController.getInstance().getLocationManager();
			Location loc = locationManager.getLastKnownLocation(AugmentedRealityActivity.this);
			AugmentedRealityActivity.this.onLocationChanged(loc);
			mARView.start();
			try {
				// Leaves 50 ms between start and resume. An interrupt only prints the stack trace,
				// and resume still runs.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mARView.resume();
		}

		/**
		 * Pushes one distance to the view, the observer, the filter and the compass. Below 300 m
		 * the count cap is lifted: 250 m shows all points, while 1000 m shows at most 20. This can
		 * run off the UI thread, so it uses postInvalidate and posts the text change to the UI
		 * thread.
		 */
		public void updateLOS(final int meters){
			mARView.setLineOfSightInMeters(meters);
			mARView.getObserver().setLineOfSight(meters);
			mSegmentationFilter.setDistance(meters);
			if(meters <= PROXIMITY_TO_SHOW_ALL) {
				mSegmentationFilter.setMaximumDisplayedPOIs(Integer.MAX_VALUE);
			} else {
				mSegmentationFilter.setMaximumDisplayedPOIs(MAX_DISPLAYED_POIS);
			}
			mCompassView.setDistance(meters);
			mCompassView.setPoiList(mSegmentationFilter.getVisiblePois(ARMode.AR));
			mARView.postInvalidate();
			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					String min = ViewHelper.distanceStringRepresentation((int) mSegmentationFilter.getMinDistance());
					String max = ViewHelper.distanceStringRepresentation(meters);
					mDistanceIndicator.setText(TextUtils.expandTemplate(getString(com.garsavex.android.bestofberlin.R.string.ar_line_of_sight), min, max));					
				}
			});
		}

		/**
		 * Only logs the segment counts; it changes no display state.
		 */
		@Override
		public void segmentsChanged(int segments, int activeSegment,
				boolean newSector) {
			Log.i("garsavex", "sectors changed: "+segments+" active "+activeSegment+" new "+newSector);
		}
	}

	/**
	 * Line of sight used from onCreate until the layer has loaded and set its own range.
	 */
	private static final int INITIAL_LOS = 500;
	public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
	public static final String KEY_CURRENT_GUIDE = "current_guide";
	public static final int MAX_DISPLAYED_POIS = 20;
	public static final int MAX_LOADED_POIS = 500;

	private ARView mARView = null;
	private LayerManager mLayerManager = null;
	private LocationManager mLocationManager = null;
	private SeekBar mSeekBar = null;
	private CompassView mCompassView = null;
	private ServerSideChapter mParentChapter = null;
	private LocationRequiredDialog mLocationRequiredDialog = null;
	private boolean mGpsRecommendationShown = false;
	private Guide mGuide = null;

	/**
	 * Capped at MAX_DISPLAYED_POIS. onNewIntent replaces it with a fresh instance.
	 */
	private DistancePOIFilter mSegmentationFilter = new DistancePOIFilter(MAX_DISPLAYED_POIS);

	/**
	 * Keyed by category sub id, so points of the same category share one drawable.
	 */
	private Map<Integer, BitmapDrawable> mIconCache = new HashMap<Integer, BitmapDrawable>();

	private LinearLayout mLowerBar = null;
	private Animation mFadeOutAnimation = null;
	private Animation mFadeInAnimation = null;
	private TextView mDistanceIndicator = null;

	private LocationPreviewAdapter mPreviewAdapter = null;
	
	@Override
	protected void setupScreenOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Extras supply the guide and the chapter, but ActivityHelper's result replaces both.
	 * mLayerManager is still null here, so the location call below places the observer at the
	 * guide's coordinates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.augmented_reality_layout);
		
		mParentChapter = (ServerSideChapter) getIntent().getSerializableExtra(KEY_SERVER_SIDE_CHAPTER);
		mGuide = (Guide) getIntent().getSerializableExtra(KEY_CURRENT_GUIDE);
		Object[] iData = ActivityHelper.parseIntentData(getIntent(), getApplicationContext(), mGuide, mParentChapter);
		mGuide = (Guide) iData[0];
		mParentChapter = (ServerSideChapter) iData[1];

		setupLowerBar();
		mPreviewAdapter = new LocationPreviewAdapter(AugmentedRealityActivity.this, com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__Preview, com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__View, mGuide, mParentChapter, findViewById(android.R.id.content));
		mARView = (ARView) findViewById(com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__View);
		mARView.getAR().addARListener(this);
		mARView.addARListener(this);
		mARView.addSelectionListener(this);
		mARView.getAR().setSmoothers(new CompassSmoother(), new CompassSmoother(), new CompassSmoother());
		mARView.setLicenseKey(getString(com.garsavex.android.bestofberlin.R.string.arviewer_salzburg_research_license_key));

		mCompassView = (CompassView) findViewById(com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__Compass);
		mARView.getAR().setCompass(mCompassView);
		mLocationManager = DataController.getInstance().getLocationManager();
		Location loc = mLocationManager.getLastKnownLocation(this);
		onLocationChanged(loc);
		mARView.setLineOfSightInMeters(INITIAL_LOS);
		mARView.getObserver().setLineOfSight(INITIAL_LOS);
		mSegmentationFilter.setDistance(INITIAL_LOS);
		mCompassView.setDistance(INITIAL_LOS);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null){
			mARView.pause();
			mARView.stop();
			// A fresh filter replaces the old one, and the layer is loaded and started again on
			// the next resume. The extras replace the current guide or chapter only when present.
			mSegmentationFilter = new DistancePOIFilter(MAX_DISPLAYED_POIS);
			mLayerManager = null;
			ServerSideChapter parentChapter = (ServerSideChapter) intent.getSerializableExtra(KEY_SERVER_SIDE_CHAPTER);
			Guide guide = (Guide) intent.getSerializableExtra(KEY_CURRENT_GUIDE);
			if(parentChapter!=null){
				mParentChapter = parentChapter;
			}
			if(guide!=null){
				mGuide = guide;
			}
			mPreviewAdapter = new LocationPreviewAdapter(AugmentedRealityActivity.this, com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__Preview, com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__View, mGuide, mParentChapter, findViewById(android.R.id.content));
			// mLayerManager was just cleared, so this places the observer at the guide's
			// coordinates until the next resume reloads the layer.
			Location loc = mLocationManager.getLastKnownLocation(this);
			onLocationChanged(loc);
		}
	}

	@Override
	protected void onDestroy() {
		mLocationManager.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Fill-after keeps the bar at the end state of each fade. The distance text starts as zero to
	 * zero until the first updateLOS.
	 */
	private void setupLowerBar(){
		mSeekBar = (SeekBar) findViewById(com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__SeekBar);
		mLowerBar = (LinearLayout) findViewById(com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__BottomBar);
		mFadeOutAnimation = AnimationUtils.loadAnimation(this, com.garsavex.android.bestofberlin.R.anim.fade_out_partially);
		mFadeOutAnimation.setFillAfter(true);
		mFadeInAnimation = AnimationUtils.loadAnimation(this, com.garsavex.android.bestofberlin.R.anim.fade_in_from_partially);
		mFadeInAnimation.setFillAfter(true);
		mDistanceIndicator = (TextView) findViewById(com.garsavex.android.bestofberlin.R.id.AugmentedRealityActivity__DistanceText);
		String distance = ViewHelper.distanceStringRepresentation(0.0f);
		mDistanceIndicator.setText(TextUtils.expandTemplate(getString(com.garsavex.android.bestofberlin.R.string.ar_line_of_sight), distance, distance));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the view only once a layer exists and no location dialog is open. The very first
		// start happens inside initializeAndStart.
		if((mLocationRequiredDialog == null || !mLocationRequiredDialog.isShowing()) && mLayerManager != null){
			mARView.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without the sensors an error dialog is shown, and dismissing or cancelling it finishes
		// the activity.
		if(!checkSensorAvailability())
			return;
		
		// location availability dialog
		locationAvailabilityDialog();

		// While a location dialog is open, nothing starts. The dialog's callbacks call onResume
		// again later.
		if(mLocationRequiredDialog == null || !mLocationRequiredDialog.isShowing()){
			try{
				// The first resume creates and starts the loader thread. Later resumes only
				// refresh the filter and the seek bar and resume the view.
				if(mLayerManager == null){
					mLayerManager = new LayerManager();
					mLayerManager.start();
				}else{
					mLayerManager.onLocationChanged();
					mARView.resume();
				}
				// The listener is attached here and removed in onPause, so the slider calls
				// updateLOS only while resumed and after the layer manager exists.
				mSeekBar.setOnSeekBarChangeListener(this);
				mLocationManager.addListener(this);
			}catch (Exception e) {
				Log.e("garsavex", "problem resuming: ", e);
			}
		}
	}

	// shows an error and finishes when the magnetic sensor or the accelerometer is missing
	private boolean checkSensorAvailability() {
		// The magnetic sensor is checked first. Both missing-sensor cases show the same message.
		boolean return_wert = true;
		SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		AlertDialog dialog = null;
		if (manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			dialog = ViewHelper.showError(getString(com.garsavex.android.bestofberlin.R.string.common_error), getString(com.garsavex.android.bestofberlin.R.string.ar_compass_required), this);
		} else if (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			dialog = ViewHelper.showError(getString(com.garsavex.android.bestofberlin.R.string.common_error), getString(com.garsavex.android.bestofberlin.R.string.ar_compass_required), this);
		}
		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.setOnCancelListener(this.getDialogCancelListener());
			return_wert = false;
		}
		return return_wert;
	}

	@Override
	protected void onPause() {
		mARView.pause();
		mSeekBar.setOnSeekBarChangeListener(null);
		mLocationManager.removeListener(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		mARView.stop();
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
		// Stops the AR engine after the normal finish.
		mARView.getAR().stop();
	}

	@Override
	protected boolean isDialogWaitCancelable() {
		return true;
	}

	@Override
	protected Fragment[] createFragments() {
		return new Fragment[0];
	}

	@Override
	public void modeChanged(ARMode mode) {
		// The filter follows the view's mode, which changes which POIs it reports as visible.
		mSegmentationFilter.setARMode(mode);
	}

	// Not used
	@Override
	public void orientationChanged(double rollAngle, double pitchAngle, double heading) {}

	@Override
	public void onLocationChanged(Location location) {
		// Locked on mARView like the filter updates. A real location is used only once the layer
		// manager exists; with no location, or before that point, the observer sits at the guide's
		// coordinates.
		synchronized(mARView) {
			if(location!=null && mLayerManager!=null){
				determineAltitude(location);
				mLayerManager.onLocationChanged();
				mARView.getObserver().calculatePosition(location.getLatitude(), location.getLongitude(), location.getAltitude());
			}else{
				mARView.getObserver().calculatePosition(mGuide.getLatitude(), mGuide.getLongitude(), mGuide.getElevation());
			}
		}
	}

	/**
	 * Determine altitude with proximity information:
	 *  * If the altitude of the next POI is known, then set the new altitude to it,
	 *  * set the altitude to the one the phone estimated otherwise,
	 *  * set the altitude to the average height of all POIs as a last desperate attempt.
	 * @param location - the new location
	 */
	private void determineAltitude(Location location) {
		double altitude = 0;
		List<ARGeoObject> sortedPois = mSegmentationFilter.getPois();
		if(sortedPois!=null) {
			// Zero heights count as unknown, so the first point with a nonzero height wins:
			// heights 0, 0, 34 give 34 even if the phone reported 50.
			for(ARGeoObject nextPoi: sortedPois) {
				if(nextPoi.getHeight() != 0) {
					altitude = nextPoi.getHeight();
					break;
				}
			}
		}
		
		if(altitude == 0) {
			altitude = location.getAltitude();
		}
		if(altitude == 0) {
			altitude = mSegmentationFilter.getAverageHeight();
		}
		
		location.setAltitude(altitude);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progess, boolean fromTouch) {
		// Also fires for programmatic setProgress calls. In the range example above, progress 50
		// sets 1000 m.
		mLayerManager.updateLOS((int) mLayerManager.getMaxViewDistance(progess));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The bar fades in while the slider is dragged and fades back out when it is released.
		mLowerBar.setAnimation(mFadeInAnimation);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mLowerBar.startAnimation(mFadeOutAnimation);
	}

	@Override
	public void poiSelected(List<ARGeoObject> arGeoObjectList) {
		// Only the first selected object is previewed, with its ID cast to int. Any failure hides
		// the preview.
		if(arGeoObjectList != null && arGeoObjectList.size() > 0){
			ARGeoObject geo = arGeoObjectList.get(0);
			Log.d("garsavex", "poiSelected->"+geo.getLongitude()+", "+geo.getLatitude()+", "+geo.getHeight()+", "+geo.getName()+", "+geo.getID());
			try{
				mPreviewAdapter.showPreview((int) geo.getID(), -1);
			}catch (Exception e) {
				Log.e("garsavex", "could not decorate preview", e);
				mPreviewAdapter.hidePreview();
			}
		}
	}

	@Override
	protected DialogInterface.OnCancelListener getDialogCancelListener() {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling a dialog closes the whole screen.
				AugmentedRealityActivity.this.finish();
			}
		};
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Synchronized on the activity. If a location is known but GPS is off, GPS is recommended once
	 * per activity instance, and that dialog's callback re-enters onResume. With no location at
	 * all, the dialog's fallback goes back and finishes the activity, while the availability
	 * callback posts onResume to the UI thread.
	 */
	private synchronized void locationAvailabilityDialog(){
		if(mLocationRequiredDialog == null || !mLocationRequiredDialog.isShowing()){
			Location location = mLocationManager.getLastKnownLocation(this);
			if(location != null){
				if(!mLocationManager.isGpsEnabled(this) && !mGpsRecommendationShown){
					mLocationRequiredDialog = new LocationRequiredDialog(mLocationManager, this, new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									AugmentedRealityActivity.this.onResume();
								}
							});
						}
					});
					mLocationRequiredDialog.recommendGps();
					mGpsRecommendationShown = true;
				}
			}else{
				mLocationRequiredDialog = new LocationRequiredDialog(mLocationManager, this, new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onBackPressed();
								AugmentedRealityActivity.this.finish();
							}
						});
					}
				});
				mLocationRequiredDialog.checkLocationAvailibility(false, true, new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										AugmentedRealityActivity.this.onResume();
									}
								});
							}
						});
					}
				});
			}
		}
	}
}
