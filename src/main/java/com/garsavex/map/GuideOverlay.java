/*
 * Shows a guide's locations as labelled pins on an osmdroid map, plus a pin for the device's last
 * known position whose marker is drawn from a rotating compass view. populate or populateOrdered
 * fills the full item list through addItem, which also keeps a running center and bounding box.
 * showItems runs filter, which picks the visible subset for the current viewport and puts the
 * location pin at index 0, then calls the inherited populate(). Touch handling hit-tests visible
 * items against their marker and label rectangles, marks one as selected so it is drawn
 * highlighted, and opens either a preview or a POI activity. Location updates arrive through the
 * listener registered in onResume and removed in onPause or onFinish.
 */
package com.garsavex.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.garsavex.DataController;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.adapters.LocationPreviewAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.DestinationVotesComparator;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapter.ListItemType;
import com.garsavex.view.MapCompassView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

@SuppressLint("UseSparseArrays")
public class GuideOverlay extends AbstractItemizedOverlay implements BestAvailableLocationListener {
	/**
	 * Percent of the current span the map center must drift before filter picks items again; with
	 * a longitude span of 200,000 E6 units the center must move more than 6,000.
	 */
	public static final int UPDATE_THRESHOLD_MAP_MOVED_PERCENT = 3;
	/**
	 * Default cap used by filter; above it, items are chosen from the viewport instead of all
	 * being shown.
	 */
	private static final int DEFAULT_MAX_ITEMS_SHOWN = 25;
	private static final int PAINT_NO_ALPHA = 255;
	private static final int BACKGROUND_ALPHA = 160;
	private static final int STROKE_WIDTH = 2;
	/**
	 * Horizontal label padding in pixels, used both to grow the label rectangle and to place the
	 * text origin inside it.
	 */
	private static final int ICON_LABEL_DIMENSION_X = 8;
	private static final int ICON_LABEL_DIMENSION_Y = 8;
	/**
	 * Length passed to ViewHelper.ellipsizeText for titles and item-number labels before they are
	 * measured or drawn.
	 */
	private static final int LOCATION__LABEL_NAME_CUTOFF_LENGTH = 30;
	/**
	 * Compass side length in density-independent units; at density 2.0 the compass view is laid
	 * out at 200 by 200 pixels.
	 */
	private static final int COMPASS_PIN_SIZE = 100;
	/**
	 * Milliseconds between lifting a finger and hiding an open preview.
	 */
	private static final int PREVIEW_HIDE_DELAY = 400;
	
	private Paint mLabelTextPaint = null;
	private Paint mBorderPaint = null;
	private Paint mBackgroundPaint = null;
	private Paint mHighlightBackgroundPaint = null;
	private Paint mHighlightLabelTextPaint = null;
	/**
	 * Item whose label uses the highlight paints; set by touch hit tests and cleared on ACTION_UP
	 * or ACTION_CANCEL or after opening a POI activity.
	 */
	private MapItem mSelectedItem = null;
	private Paint mItemCountTextPaint = null;
	private Paint mItemCountBackgroundPaint = null;

	private boolean mDrawBorder = true;
	private int mMaxItemsShown = DEFAULT_MAX_ITEMS_SHOWN;
	/**
	 * Viewport span and center stored at the last refilter; zero spans or a null center force the
	 * next filter to pick items again.
	 */
	private int mOldLatSpan = 0;
	private int mOldLngSpan = 0;
	private IGeoPoint mOldCenter = null;
	private ServerSideChapter mParentChapter = null;
	private Guide mGuide = null;
	private boolean mShowItemNumber = false;
	/**
	 * Location id to index among the direct children of mParentChapter; rebuilt by populate and
	 * used as the item number when a POI activity is opened.
	 */
	private HashMap<Integer, Integer> mItemPositionMap;
	private boolean mFitCurrentPosition = false;
	/**
	 * Running mean of added coordinates, replaced by the guide's coordinates in fixCenter when no
	 * item was added.
	 */
	private double mMapCenterLongitude = 0;
	private double mMapCenterLatitude = 0;
	/**
	 * Min starts at MAX_VALUE and max at NEGATIVE_INFINITY so the first point added sets both ends
	 * of each range.
	 */
	private double mMapBoundingBoxMinLat = Double.MAX_VALUE;
	private double mMapBoundingBoxMaxLat = Double.NEGATIVE_INFINITY;
	private double mMapBoundingBoxMinLon = Double.MAX_VALUE;
	private double mMapBoundingBoxMaxLon = Double.NEGATIVE_INFINITY;
	private LocationPreviewAdapter mPreviewAdapter = null;
	private Handler mPreviewHideHandler = null;
	private Runnable mPreviewHideRunnable = null;
	private LocationManager mLocationManager = null;
	/**
	 * Pin for the device position; kept at index 0 of mVisibleItems while a location is known,
	 * null otherwise.
	 */
	private MapItem mMyLocationPin = null;
	private MapCompassView mPinCompass = null;
	/**
	 * Bitmap the compass is rendered into; replaced on each marker refresh and dropped with the
	 * pin.
	 */
	private Bitmap mCompassBitmap;
	
	public GuideOverlay(MapFragment contextFragment, LocationPreviewAdapter previewAdapter, MapView mapView) {
		super(contextFragment, mapView, 
				contextFragment.getResources().getDrawable(R.drawable.ssc_default), 
				new DefaultResourceProxyImpl(mapView.getContext()));
	
		mPreviewAdapter = previewAdapter;
		mLocationManager = DataController.getInstance().getLocationManager();
		// The paints must exist before any label is measured, since getLabelRect reads both text
		// paints.
		initPaint();
		
		DisplayMetrics dm = mResources.getDisplayMetrics();
		mPinCompass = new MapCompassView(mapView.getContext());
		mPinCompass.setCompassNeedleResource(R.drawable.widget_compass_needle_pin);
		mPinCompass.setCompassRoseResource(R.drawable.widget_compass_rose_pin);
		
		// An exact measure spec plus layout gives the compass a fixed square size, so getWidth and
		// getHeight are nonzero when getPinCompassMarker renders it.
		int compassSize = MeasureSpec.makeMeasureSpec((int) (dm.density * COMPASS_PIN_SIZE), MeasureSpec.EXACTLY);
		mPinCompass.measure(compassSize, compassSize);
		mPinCompass.layout(0, 0, mPinCompass.getMeasuredWidth(), mPinCompass.getMeasuredHeight());
		
		// The hide runnable and handler are created only when map previews are enabled by this
		// resource flag.
		if (mResources.getBoolean(R.bool.enable_poi_preview_on_map)) {
			this.mPreviewHideRunnable = new Runnable() {
				@Override
				public void run() { mPreviewAdapter.hidePreview(); }
			};
			this.mPreviewHideHandler = new Handler();
		}
		
	}

	/**
	 * Builds the label paints in one of two styles chosen by a resource flag; in the default style
	 * the highlight paints are the normal ones, so a selected label looks the same as the others.
	 */
	private void initPaint() {
		
		// label text
		mLabelTextPaint = createPaint(mResources.getColor(R.color.MapActivity_LabelText), Style.STROKE);
		
		if (mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {

			// advanced poi pin style
			mBorderPaint = createPaint(mResources.getColor(R.color.Transparent), Style.STROKE, Color.alpha(mResources.getColor(R.color.Transparent)));
			mBackgroundPaint = createPaint(mResources.getColor(R.color.FirstLevelText), Style.FILL);
			mHighlightBackgroundPaint = createPaint(mResources.getColor(R.color.ForegroundText), Style.FILL);
			mHighlightLabelTextPaint = createPaint(mResources.getColor(R.color.FirstLevelText), Style.STROKE);
		}
		else {

			// default POI pin style
			mBorderPaint = createPaint(mResources.getColor(R.color.MapActivity_LabelBorder), Style.STROKE);
			mBackgroundPaint = createPaint(mResources.getColor(R.color.MapActivity_LabelBackground), Style.FILL, BACKGROUND_ALPHA);
			mHighlightBackgroundPaint = mBackgroundPaint;
			mHighlightLabelTextPaint = mLabelTextPaint;
		}
		
		// position list text
		mItemCountTextPaint = createPaint(mResources.getColor(R.color.MapActivity_ItemCountLabelText), Style.STROKE);
		mItemCountBackgroundPaint = createPaint(mResources.getColor(R.color.MapActivity_ItemCountLabelBackground), Style.FILL, BACKGROUND_ALPHA);
	}

	/**
	 * Registers for location updates; onPause and onFinish remove the same listener, so calls
	 * should come in pairs.
	 */
	public void onResume() {
		mLocationManager.addListener(this);
	}

	public void onPause() {
		mLocationManager.removeListener(this);
	}

	public void onFinish() {
		mLocationManager.removeListener(this);
	}
	
	/**
	 * Replaces the location pin: the old one is removed from the visible list, and for a non-null
	 * location a new pin with a compass marker is inserted at index 0; a null location leaves no
	 * pin.
	 */
	private void updateMyLocationPin(Location l) {
		final String title;
		// In the placeholder style the pin gets an empty title, so onDrawItem draws no label box
		// for it.
		if (!mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
			title = mMapView.getContext().getString(R.string.map_your_position);
		}
		else {
			title = "";	
		}
		
		if (this.mMyLocationPin != null) {
			this.mVisibleItems.remove(this.mMyLocationPin);
			this.mMyLocationPin = null; 
			this.mCompassBitmap = null;
		}
		
		if (l != null) {
			GeoPoint gp = new GeoPoint(l.getLatitude(), l.getLongitude()); 
			// Integer.MIN_VALUE as id keeps the pin apart from location ids taken from chapters.
			this.mMyLocationPin = new MapItem(gp, title, "", Integer.MIN_VALUE, 0);
			this.mMyLocationPin.setMarker(getPinCompassMarker());
			
			// Index 0 is what onSingleTapConfirmed checks to shift tapped indices past the pin.
			this.mVisibleItems.add(0, this.mMyLocationPin);
		}
	}
	
	@SuppressLint("NewApi")
	public void setCompassOrientation(float orientation) {
		mPinCompass.setRotation(orientation);
		if (mMyLocationPin != null){
			mMyLocationPin.setMarker(getPinCompassMarker());
			
			int latSpan = mMapView.getLatitudeSpan();
			int lngSpan = mMapView.getLongitudeSpan();
			
			IGeoPoint center = mMapView.getMapCenter();
			IGeoPoint pinCoords = mMyLocationPin.getPoint();
			
			boolean fitsHorizontally = Math.abs(center.getLatitudeE6() - pinCoords.getLatitudeE6()) < latSpan / 2;
			boolean fitsVertically = Math.abs(center.getLongitudeE6() - pinCoords.getLongitudeE6()) < lngSpan / 2;
			
			if (fitsHorizontally && fitsVertically) {
				showItems(true);
			}
		}	
	}
	
	/**
	 * Draws the laid-out compass view into a new ARGB_8888 bitmap and wraps it as a drawable; it
	 * relies on the layout done in the constructor for its size.
	 */
	private Drawable getPinCompassMarker() {
		
		mCompassBitmap = Bitmap.createBitmap(mPinCompass.getWidth(), mPinCompass.getHeight(), Config.ARGB_8888);
		Canvas b = new Canvas(mCompassBitmap);
		mPinCompass.draw(b);
		return new BitmapDrawable(mResources, mCompassBitmap);
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		boolean hitTest;
		if (!mPreviewAdapter.isShowing()) {
			final Point p = new Point();
			final Point curScreenCoords = new Point();

			int selectedItemIndex = 0;
			MapItem item;

			// Items are tested in list order and the first hit wins, so the location pin at index
			// 0 takes precedence over overlapping POIs.
			for (selectedItemIndex = 0; selectedItemIndex < mVisibleItems.size(); selectedItemIndex++)
			{
				item = mVisibleItems.get(selectedItemIndex);
				RectF labelRect = getLabelRect(item, item.getTitle());
				hitTest = this.eventHitsItem(event, item, p, curScreenCoords, labelRect);
				if (hitTest)
				{
					mSelectedItem = item;
					// The position among the POIs skips the location pin when updateMyLocationPin
					// has put it at index 0; without a known location there is none.
					int poiIndex = mVisibleItems.indexOf(mMyLocationPin) == 0 ? selectedItemIndex - 1 : selectedItemIndex;
	
					// Only location items open something; other item types are just marked
					// selected and the tap is still consumed.
					if (item.getMapItemType() == MapItem.MapItemType.LOCATION_ITEM) {
						if (mResources.getBoolean(R.bool.enable_poi_preview_on_map)) {
							// A failure while filling the preview is logged and the preview is
							// hidden, so the tap never leaves a half-built preview shown.
							try {
								mPreviewAdapter.showPreview(item.getId(), poiIndex);
							} catch (Exception e) {
								Log.e("garsavex", "could not decorate preview", e);
								mPreviewAdapter.hidePreview();
							}
						}
						else {
							// Selection is cleared and a redraw posted before the activity opens,
							// so the label is not left highlighted on return.
							mSelectedItem = null;
							mMapView.postInvalidate();
							
							Activity activity = mPreviewAdapter.getActivity();
							Guide guide = mGuide;
							// With no position map, the position among the visible POIs is used as
							// the item number instead.
							Integer mappedNr = (mItemPositionMap == null) ? null : mItemPositionMap.get(item.getId());
							// With the location pin at index 0 and a tap on visible index 3 that
							// has no map entry, itemNr becomes 2.
							int itemNr = (mappedNr == null) ? poiIndex : mappedNr;
							ServerSideChapter chapter = mParentChapter;
							int id = item.getId();
							ViewHelper.showPoiActivity(activity, guide, itemNr, chapter, id);
						}
					}
					return true;
				}
			}
			
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final Point p = new Point();
		final Point curScreenCoords = new Point();

		int selectedItemIndex = 0;
		MapItem item;
		RectF labelRect;
		int labelRectPosition;
		boolean hitTest;

		if (mSelectedItem == null) {
			for (selectedItemIndex = 0; selectedItemIndex < mVisibleItems.size(); selectedItemIndex++)
			{
				item = mVisibleItems.get(selectedItemIndex);
				labelRect = getLabelRect(item, item.getTitle());
				hitTest = eventHitsItem(event, item, p, curScreenCoords, labelRect);
				// The loop keeps going after a hit and mSelectedItem changes, so with overlapping
				// items the last hit in list order stays selected.
				if (hitTest && !item.equals(mSelectedItem))
				{
					// The item goes back at its old index, or is appended when it was the last.
					labelRectPosition = mVisibleItems.indexOf(item);
					// Remove and reinsert at the same index leave the list order unchanged.
					if (labelRectPosition != -1) {
						mVisibleItems.remove(item);
						if (labelRectPosition < mVisibleItems.size()) {
							mVisibleItems.add(labelRectPosition, item);
						} else {
							mVisibleItems.add(item);
						}
						mSelectedItem = item;
						mMapView.postInvalidate();
					}
				}
			}
		}

		if (mSelectedItem != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					labelRectPosition = mVisibleItems.indexOf(mSelectedItem);
					if (labelRectPosition != -1) {
						mVisibleItems.remove(mSelectedItem);
						if (labelRectPosition < mVisibleItems.size()) {
							mVisibleItems.add(labelRectPosition, mSelectedItem);
						} else {
							mVisibleItems.add(mSelectedItem);
						}
						mSelectedItem = null;
						mMapView.postInvalidate();
					}
					break;
				}
			}
		}
		
		// Without forcing, items are picked again only when filter sees a changed viewport.
		this.showItems(false);
		
		if (mPreviewAdapter.isShowing() && event.getAction() == MotionEvent.ACTION_UP) {
			// Hiding is delayed rather than immediate after a finger lifts while a preview is
			// open.
			mPreviewHideHandler.postDelayed(mPreviewHideRunnable, PREVIEW_HIDE_DELAY);
		}

		
		// Handing the event to the base class keeps the map able to pan and zoom under the
		// overlay.
		return super.onTouchEvent(event, mapView);
	}
	
	public void onRemove() {
		if (mPreviewAdapter.isShowing()) {
			mPreviewAdapter.hidePreview();
		}
	}
	
	/**
	 * Collects locations either from the chapter tree (one per location id) or, with a null
	 * chapter, from the guide's sorted locations, sorts them with DestinationVotesComparator and
	 * adds each to the full list only; visible items are picked later by filter.
	 */
	public synchronized void populate(ServerSideChapter chapter, Guide guide) throws OrMapperException {
		
		mParentChapter = chapter;
		mGuide = guide;
		
		// Rebuilt before addLocations fills it, so item numbers always match the current parent
		// chapter.
		mItemPositionMap = new HashMap<Integer, Integer>();
		
		List<GuideLocation> list;
		
		if (mParentChapter != null) {
			// Keyed by location id, so a location reached through several chapters is added once;
			// the last one reached replaces earlier ones.
			Map<Integer,GuideLocation> locations = new HashMap<Integer,GuideLocation>();
			this.addLocations(mParentChapter, locations);
			list = new ArrayList<GuideLocation>(locations.values());
		} else {
			list = new ArrayList<GuideLocation>(guide.getSortedLocations(null, true, true));
		}

		
		// filter walks mAllItems front to back and stops at its cap, so this order can decide
		// which items appear when there are many.
		Collections.sort(list, new DestinationVotesComparator());
		
		for (GuideLocation loc : list) {
			this.addItem(loc, false);
		}
		
		this.fixCenter(guide);		
		
		this.fitCurrentPosition();
	}
	
	/**
	 * Adds only the direct children of the chapter that have coordinates, in child order, without
	 * sorting and without touching the position map.
	 */
	public synchronized void populateOrdered(ServerSideChapter chapter, Guide guide) throws OrMapperException {
		
		mParentChapter = chapter;
		mGuide = guide;
		
		if (mParentChapter != null) {
			List<? extends ServerSideChapter> list = this.mParentChapter.getChildChapters();
			
			double lng;
			double lat;
			
			for (ServerSideChapter child : list) {
				lng = child.getLongitude();
				lat = child.getLatitude();
				
				// A point at exactly zero longitude and zero latitude is treated as having no
				// coordinates and is skipped.
				if (lng != 0 || lat != 0) {
					GuideLocation loc = new GuideLocation(child);
					this.addItem(loc, false);
				}
			}
		}
		
		this.fixCenter(guide);
		
		this.fitCurrentPosition();
	}

	/**
	 * When enabled, folds the last known location into center and bounding box; itemCount 0 makes
	 * updateBoundingBox move the center halfway toward it.
	 */
	private void fitCurrentPosition() {
		if (mFitCurrentPosition) {
			Location loc = mLocationManager.getLastKnownLocation(null);
			if (loc != null) this.updateBoundingBox(loc.getLongitude(), loc.getLatitude(), 0);
		}
	}
	
	/**
	 * Falls back to the guide's own coordinates when no item was added, so the map has a center
	 * even for an empty chapter.
	 */
	private void fixCenter(Guide g) {
		if (mAllItems.size() == 0) {		
			mMapCenterLatitude = g.getLatitude();
			mMapCenterLongitude = g.getLongitude();
		}
	}

	/**
	 * Walks the chapter tree: a leaf chapter adds itself, and each child either recurses when it
	 * is not a location list item and has children, or is added as a location.
	 */
	private void addLocations(ServerSideChapter chapter, Map<Integer,GuideLocation> locations) throws OrMapperException {
		List<? extends ServerSideChapter> sscList = chapter.getChildChapters();
		if (sscList.size() == 0) {
			addLocation(locations, chapter);
		}
		else {
			for (ServerSideChapter ssc : sscList) {
				// Only direct children of the parent chapter get positions; deeper chapters
				// inherit none.
				if (chapter.equals(mParentChapter)) {
					// indexOf returns the first equal element, so equal children share the
					// position of the first one.
					mItemPositionMap.put(ssc.getLocationId(), sscList.indexOf(ssc));
				}
				if (ssc.getItemType() != ListItemType.LocationListItem && ssc.hasChildren()) {				
					addLocations(ssc, locations);
				}
				else {
					addLocation(locations, ssc);
				}
			}
		}
	}
	
	private void addLocation(Map<Integer,GuideLocation> locations, ServerSideChapter ssc) {
		double lng = ssc.getLongitude();
		double lat = ssc.getLatitude();
		
		if (lng != 0 || lat != 0) {
			GuideLocation loc = new GuideLocation(ssc);
			locations.put(ssc.getLocationId(), loc);
		}
	}

	@Override
	public MapItem addItem(MapDisplayable item, boolean addToVisibleItems) throws OrMapperException {
		
		MapItem newItem = super.addItem(item, addToVisibleItems);
		
		if (newItem != null) {
			// The count already includes the new item, so the mean weights it as one of n; a
			// center of 13.0 after one item and a new longitude of 13.4 give 13.2.
			this.updateBoundingBox(item.getLongitude(), item.getLatitude(), mAllItems.size());

			final Drawable marker;
			if (mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons))
				marker = getIcon(R.drawable.best_of_berlin_map_poi_default_pin);
			else 
				marker = getIcon(item.getIconResourceId());
			
			newItem.setMarker(marker);
			newItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		}

		return newItem;
	}

	/**
	 * Updates the center as a running mean and widens the bounding box; itemCount 0 is treated as
	 * 2, giving the midpoint, so center 52.50 and latitude 52.52 yield 52.51.
	 */
	private void updateBoundingBox(double lon, double lat, int itemCount) {
		if (itemCount == 0) itemCount = 2;
		mMapCenterLongitude = (mMapCenterLongitude * ((double) (itemCount - 1)) + lon) / (double) itemCount;
		mMapCenterLatitude = (mMapCenterLatitude * ((double) (itemCount - 1)) + lat) / (double) itemCount;
		
		mMapBoundingBoxMinLat = Math.min(lat, mMapBoundingBoxMinLat);
		mMapBoundingBoxMaxLat = Math.max(lat, mMapBoundingBoxMaxLat);
		mMapBoundingBoxMinLon = Math.min(lon, mMapBoundingBoxMinLon);
		mMapBoundingBoxMaxLon = Math.max(lon, mMapBoundingBoxMaxLon);
	}
	
	/**
	 * Decides whether the visible set changes and returns that. With at most mMaxItemsShown items,
	 * all are copied once while the visible list is empty or holds at most one entry; with more,
	 * items inside the viewport are taken after a span change or enough center drift.
	 */
	private synchronized boolean filter() {
		boolean updatePois = false;
		if (mAllItems.size() <= mMaxItemsShown) {
			if (mVisibleItems == null || mVisibleItems.size() <= 1) {
				mVisibleItems = new ArrayList<MapItem>(mAllItems);
				updatePois = true;
				this.updateMyLocationPin(mLocationManager.getLastKnownLocation(null));
			}
		} else {
			int latSpan = mMapView.getLatitudeSpan();
			int lngSpan = mMapView.getLongitudeSpan();

			IGeoPoint center = mMapView.getMapCenter();
			// The first call after construction, or zero spans, always forces a refilter.
			if (mOldCenter == null || mOldLatSpan == 0 || mOldLngSpan == 0) {
				updatePois = true;
			} else {
				if (latSpan != mOldLatSpan || lngSpan != mOldLngSpan) {
					updatePois = true;
				} else {
					// The product and division are integer arithmetic before widening; span
					// 150,000 E6 gives 4,500.
					double lngDistance = lngSpan * UPDATE_THRESHOLD_MAP_MOVED_PERCENT / 100;
					double latDistance = latSpan * UPDATE_THRESHOLD_MAP_MOVED_PERCENT / 100;
					if (Math.abs(center.getLatitudeE6() - mOldCenter.getLatitudeE6()) 
							> latDistance ||
							Math.abs(center.getLongitudeE6() - mOldCenter.getLongitudeE6()) 
							> lngDistance)
						updatePois = true;
				}
			}
			// The old span and center are stored only when a refilter happens.
			// Drift is therefore measured against the last refilter.
			if (updatePois) {
				mOldLatSpan = latSpan;
				mOldLngSpan = lngSpan;
				mOldCenter = center;
			}
			

			
			if (updatePois == true) {
				
				// The window is the viewport: center plus or minus half of each span in E6 units.
				int minLat = center.getLatitudeE6() - latSpan / 2;
				int maxLat = center.getLatitudeE6() + latSpan / 2;
				int minLon = center.getLongitudeE6() - lngSpan / 2;
				int maxLon = center.getLongitudeE6() + lngSpan / 2;
				List<MapItem> newVisibleItems = new ArrayList<MapItem>();
				// Items are taken in mAllItems order and the scan ends once the list holds more
				// than mMaxItemsShown entries.
				for (MapItem item : mAllItems) {
					GeoPoint gp = item.getPoint();
					if (minLat <= gp.getLatitudeE6() && maxLat >= gp.getLatitudeE6() 
							&& minLon <= gp.getLongitudeE6() && maxLon >= gp.getLongitudeE6()) {
						newVisibleItems.add(item);
						// if number of items reached, return
						if (newVisibleItems.size() > mMaxItemsShown)
							break;
					}
				}
				mVisibleItems = newVisibleItems;
			}
		
			// In this mode the pin is refreshed on every call, refilter or not, with the preview
			// adapter's activity passed along when there is an adapter.
			this.updateMyLocationPin(mLocationManager.getLastKnownLocation(mPreviewAdapter != null ? mPreviewAdapter.getActivity() : null));
		}
		return updatePois;
	}
	
	/**
	 * filter() is evaluated first, so it runs even when forceUpdate is true; forcing repopulates
	 * after changes filter does not see, such as a new pin marker.
	 */
	public synchronized boolean showItems(boolean forceUpdate) {
		if (filter() || forceUpdate) {
			this.populate();
			return true;
		} else {
			return false;
		}
	}
	
	public double getMapCenterLongitude() {
		return mMapCenterLongitude;
	}
	
	public double getMapCenterLatitude() {
		return mMapCenterLatitude;
	}
	
	// Lat spans 0 .. 180
	public double getBoundingBoxLat() {
		// Before any point is added this is infinite, because the range still spans from
		// NEGATIVE_INFINITY to MAX_VALUE.
		return Math.abs(mMapBoundingBoxMaxLat - mMapBoundingBoxMinLat);
	}
	
	// Lon spans 0 .. 360
	public double getBoundingBoxLon() {
		return Math.abs(mMapBoundingBoxMaxLon - mMapBoundingBoxMinLon);
	}

	/**
	 * Takes effect at the next filter call; it does not change the visible list by itself.
	 */
	public void setMaxItemsShown(int maxItemsShown) {
		mMaxItemsShown = maxItemsShown;
	}

	@Override
	protected void onDrawItem(Canvas canvas, MapItem item, Point curScreenCoords) {
		super.onDrawItem(canvas, item, curScreenCoords);
		
		if (item.getTitle().length() > 0) {
			mBorderPaint.setStrokeWidth(STROKE_WIDTH);

			final RectF labelRect = this.getLabelRect(item, item.getTitle());
			// getLabelRect is relative to the item's anchor, so the rectangle is moved to its
			// screen point before drawing.
			labelRect.offset(curScreenCoords.x, curScreenCoords.y);

			if (mDrawBorder)
			    canvas.drawRect(labelRect, mBorderPaint);

			final String itemLabel = ViewHelper.ellipsizeText(item.getTitle(), LOCATION__LABEL_NAME_CUTOFF_LENGTH);

			
			if (mShowItemNumber && !item.equals(mMyLocationPin)) {
				final String label = String.format(mResources.getString(R.string.day_planner_item_count_format), item.getItemNumber());
				final RectF numberLabelRect = this.getLabelRect(item, label);
				// The number box shares the label's top and bottom and extends left by its own
				// measured width.
				RectF labelRectAfterMeasure = new RectF(labelRect.left - numberLabelRect.width(),
														labelRect.top, 
														labelRect.left, 
														labelRect.bottom);
			    if (mDrawBorder)
			    	canvas.drawRect(labelRectAfterMeasure, mBorderPaint);
			    canvas.drawRect(labelRectAfterMeasure, mItemCountBackgroundPaint);
				// The text origin is the box's lower left, moved in by the padding less the stroke
				// width, as drawText uses the baseline.
				canvas.drawText(label,
						labelRectAfterMeasure.left + ICON_LABEL_DIMENSION_X - STROKE_WIDTH,
						labelRectAfterMeasure.bottom - ICON_LABEL_DIMENSION_Y + STROKE_WIDTH,
						mItemCountTextPaint);	
			}
			
			if (mSelectedItem != null && item.equals(mSelectedItem)) {
			    canvas.drawRect(labelRect, mHighlightBackgroundPaint);
				canvas.drawText(itemLabel,
						labelRect.left + ICON_LABEL_DIMENSION_X - STROKE_WIDTH,
						labelRect.bottom - ICON_LABEL_DIMENSION_Y + STROKE_WIDTH,
						mHighlightLabelTextPaint);
			} else {
			    canvas.drawRect(labelRect, mBackgroundPaint);
				canvas.drawText(itemLabel,
						labelRect.left + ICON_LABEL_DIMENSION_X - STROKE_WIDTH,
						labelRect.bottom - ICON_LABEL_DIMENSION_Y + STROKE_WIDTH,
						mLabelTextPaint);
			}
		}
	}

	/**
	 * Measures the ellipsized label, grows it by the padding and centers it on the marker; text
	 * 100 pixels wide from x 0 becomes 112 wide and spans -56 to 56. Bounds from
	 * mHighlightLabelTextPaint, measured last, are the ones used.
	 */
	private RectF getLabelRect(final MapItem item, String label) {
		label = ViewHelper.ellipsizeText(label, LOCATION__LABEL_NAME_CUTOFF_LENGTH);
		final Rect labelBounds = new Rect();
		mLabelTextPaint.getTextBounds(label, 0, label.length(), labelBounds);
		mHighlightLabelTextPaint.getTextBounds(label, 0, label.length(), labelBounds);
		
		final RectF labelRect = new RectF(labelBounds);
		
		// The placeholder style places the box from the marker's top; the default style puts it
		// below the marker's bottom by its own height plus the stroke.
		if (mResources.getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
			labelRect.inset(-ICON_LABEL_DIMENSION_X + STROKE_WIDTH, -ICON_LABEL_DIMENSION_Y + 2 * STROKE_WIDTH);
			labelRect.offset(labelRect.centerX() * -1, item.getMarker().getBounds().top);
		}
		else {			
			labelRect.inset(-ICON_LABEL_DIMENSION_X + STROKE_WIDTH, -ICON_LABEL_DIMENSION_Y + STROKE_WIDTH);
			labelRect.offset(labelRect.centerX() * -1, item.getMarker().getBounds().bottom + labelRect.height() + STROKE_WIDTH);
		}
		
		return labelRect;
	}

	/**
	 * Text size 20 pixels and anti-aliasing for every paint; alpha set after the color overrides
	 * any alpha in that color, making the paint opaque.
	 */
	private static final Paint createPaint(final int paintColor, Style paintStyle) {
		final Paint p = new Paint();
		p.setColor(paintColor);
		p.setStyle(paintStyle);
		p.setTextSize(20);
		p.setAntiAlias(true);
		p.setAlpha(PAINT_NO_ALPHA);
		return p;
	}
	
	/**
	 * Same paint with an explicit alpha, such as 160 for the translucent backgrounds.
	 */
	private static final Paint createPaint(final int paintColor, Style paintStyle, int alpha) {
		final Paint p = createPaint(paintColor, paintStyle);
		p.setAlpha(alpha);
		return p;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		this.updateMyLocationPin(location);
		
		mMapView.invalidate();
		// force update of my location pin
		this.showItems(true);
	}
	
	public void setShowItemNumber(boolean aShow) {
		mShowItemNumber = aShow;
	}
	
	public void setFitCurrentPosition(boolean aFit) {
		mFitCurrentPosition = aFit;
	}

	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		// snapping to items is not supported
		return false;
	}
	
	/**
	 * Zooms to the visible POIs with a 10 percent margin; a lat range of 40,000 E6 asks for a span
	 * of 44,000. A single POI is centered at the bounds' max zoom or 12, and with none only a
	 * redraw happens.
	 */
	public void zoomToFitVisibleItems(MapController aController, MapBoundaries aBounds) {
		
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		
		// The POIs only: a copy of the visible list without the location pin, which stays shown.
		final List<MapItem> pins = new ArrayList<MapItem>(mVisibleItems);
		// remove(Object) drops the pin so it does not stretch the span; the copy keeps
		// mVisibleItems unchanged.
		pins.remove(mMyLocationPin);
		
		if (pins.size() > 1) {		
			for (MapItem i : pins) {
				final int latitudeE6 = i.getPoint().getLatitudeE6();
				final int longitudeE6 = i.getPoint().getLongitudeE6();			
				
				maxLat = Math.max(latitudeE6, maxLat);
				minLat = Math.min(latitudeE6, minLat);
				maxLon = Math.max(longitudeE6, maxLon);
				minLon = Math.min(longitudeE6, minLon);
			}
			
			aController.zoomToSpan((int) (Math.abs(maxLat - minLat)*1.1), (int) (Math.abs(maxLon - minLon)*1.1));
		}
		else if (pins.size() == 1) {
			if (aBounds != null) {
				aController.setZoom((int) aBounds.getMaxZoomLevel());
			}
			else {
				aController.setZoom(12);
			}
			aController.setCenter(pins.get(0).getPoint());
		}	
		mMapView.invalidate();
	}
}
