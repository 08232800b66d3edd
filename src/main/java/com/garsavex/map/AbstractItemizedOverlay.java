package com.garsavex.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.database.or.OrMapperException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;

/**
 * Overlay that keeps every added item in mAllItems but exposes only mVisibleItems to the base
 * class through createItem and size, while getCount reports all items.
 */
@SuppressLint("UseSparseArrays")
public abstract class AbstractItemizedOverlay extends ItemizedOverlay<MapItem> {
	
	protected MapView mMapView;
	protected Context mContext;
	protected MapFragment mMapFragment;
	protected Resources mResources;

	/**
	 * Subset of mAllItems; createItem and size index into this list only, so positions refer to
	 * visible items.
	 */
	protected List<MapItem> mVisibleItems = new ArrayList<MapItem>();
	protected List<MapItem> mAllItems = new ArrayList<MapItem>();
	/**
	 * Keyed by resource id; every item using the same icon shares one Drawable, so its bounds are
	 * set once here.
	 */
	private Map<Integer, Drawable> mIconCache = new HashMap<Integer, Drawable>();

	public AbstractItemizedOverlay(MapFragment mapFragment, MapView mapView, Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
		super(pDefaultMarker, pResourceProxy);

		mMapFragment = mapFragment;
		mContext = mapFragment.getActivity();
		mResources = mContext.getResources();
		mMapView = mapView;

        //add hotspot marker
        boundToHotspot(mDefaultMarker, HotspotPlace.LOWER_RIGHT_CORNER);
	}

	/**
	 * Only visible items
	 */
	@Override
	protected synchronized MapItem createItem(int aPosition) {
		return mVisibleItems.get(aPosition);
	}
	
	/**
	 * Sets the bounds of the drawable so that the given hotspot lies at its origin.
	 * Without a hotspot the bottom center is used.
	 * 
	 * @param aDrawable
	 * @param aHotspot
	 * @return the same drawable with adjusted bounds
	 */
	@Override
	protected final Drawable boundToHotspot(final Drawable aDrawable, HotspotPlace aHotspot) {
		final int width = aDrawable.getIntrinsicWidth();
		final int height = aDrawable.getIntrinsicHeight();
		final int bottom, top, left, right;
		// A null hotspot is treated as BOTTOM_CENTER; NONE and any other value put the origin at
		// the top-left corner.
		switch (aHotspot == null ? HotspotPlace.BOTTOM_CENTER : aHotspot) {
		default:
		case NONE:
			left = 0;
			right = width;
			top = 0;
			bottom = height;
			break;
		case BOTTOM_CENTER:
			// Integer division: a width of 25 gives left -12 and right 12, a span of 24 pixels.
			left = -width / 2;
			right = width / 2;
			top = -height;
			bottom = 0;
			break;
		case CENTER:
			left = -width / 2;
			right = width / 2;
			top = -height / 2;
			bottom = height / 2;
			break;
		case TOP_CENTER:
			left = -width / 2;
			right = width / 2;
			top = 0;
			bottom = height;
			break;
		case RIGHT_CENTER:
			left = -width;
			right = 0;
			top = -height / 2;
			bottom = height / 2;
			break;
		case LEFT_CENTER:
			left = 0;
			right = width;
			top = -height / 2;
			bottom = height / 2;
			break;
		case UPPER_RIGHT_CORNER:
			left = -width;
			right = 0;
			top = 0;
			bottom = height;
			break;
		case LOWER_RIGHT_CORNER:
			left = -width;
			right = 0;
			top = -height;
			bottom = 0;
			break;
		case LOWER_LEFT_CORNER:
			left = 0;
			right = width;
			top = -height;
			bottom = 0;
			break;
		}
		aDrawable.setBounds(left, top, right, bottom);
		return aDrawable;
	}
	
	/**
	 * Check if the event hits the given item
	 * 
	 * return boolean - true if hit
	 */
	protected boolean eventHitsItem(final MotionEvent event,
			final MapItem item, final Point reuseTouchPoint, final Point reuseItemPoint) {
		// An empty label rect makes the label check below always fail, so only the marker bounds
		// count.
		return this.eventHitsItem(event, item, reuseTouchPoint, reuseItemPoint,
				new RectF());
	}
	
	/**
	 * Based on ItemizedOverlayWithBubble, modified for custom markers
	 */
	protected boolean eventHitsItem(final MotionEvent event, final MapItem item,
			final Point reuseTouchPoint, final Point reuseItemPoint,
			final RectF itemLabel) {
		// Marker bounds are offsets from the item's point, as set by boundToHotspot, so they are
		// added to the item's pixel position.
		boolean hit = true;
		final MapView.Projection pj = mMapView.getProjection();

		// Convert the event position to map pixels
		pj.fromMapPixels((int) event.getX(), (int) event.getY(),
				reuseTouchPoint);

		Drawable itemMarker = item.getMarker();

		if (itemMarker == null) {
			// use default marker
			itemMarker = mDefaultMarker;
		}

		// Translate to item space and compare inclusively against the marker bounds
		final Rect r = itemMarker.getBounds();

		pj.toMapPixels(item.getPoint(), reuseItemPoint);
		// A touch exactly on an edge still counts as a hit.
		if (reuseItemPoint.x + r.left > reuseTouchPoint.x
				|| reuseItemPoint.x + r.right < reuseTouchPoint.x
				|| reuseItemPoint.y + r.top > reuseTouchPoint.y
				|| reuseItemPoint.y + r.bottom < reuseTouchPoint.y) {
			hit = false;
		}

		// a tap on the item's label also counts as a hit
		if (!hit && !itemLabel.isEmpty()
				&& reuseItemPoint.x + itemLabel.left <= reuseTouchPoint.x
				&& reuseItemPoint.x + itemLabel.right >= reuseTouchPoint.x
				&& reuseItemPoint.y + itemLabel.top <= reuseTouchPoint.y
				&& reuseItemPoint.y + itemLabel.bottom >= reuseTouchPoint.y) {
			hit = true;
		}
		return hit;
	}
	/**
	 * Creates a map item for the displayable, unless it has no coordinates.
	 * 
	 * param  aMapDisplayable
	 * param  aAddToVisibleItems
	 * 
	 * return MapItem
	 * @throws OrMapperException 
	 */
	public MapItem addItem(MapDisplayable aMapDisplayable, boolean aAddToVisibleItems) throws OrMapperException {
		MapItem markerItem = null;
		double lon = aMapDisplayable.getLongitude();
		double lat = aMapDisplayable.getLatitude();
		
		// Latitude 0 with longitude 0 means "no position"; no item is created and null is
		// returned, so a place exactly at 0,0 never appears.
		if ((lon != 0 || lat != 0)) {
			GeoPoint point = new GeoPoint(lat, lon);
			
			String title = aMapDisplayable.getName();
			String description = "";
			// Item numbers start at 1 and count all items, visible or not; the description is
			// always empty.
			markerItem = new MapItem(point, title, description, aMapDisplayable.getId(), mAllItems.size()+1);
			markerItem.setMapItemType(aMapDisplayable.getMapItemType());
			mAllItems.add(markerItem);
			
			if (aAddToVisibleItems) {
				mVisibleItems.add(markerItem);
			}
		}
		return markerItem;
	}

	/**
	 * Returns the cached icon for the resource id, bound to the bottom center.
	 * 
	 * param  aResourceId
	 * 
	 * return Drawable
	 */
	@SuppressWarnings("deprecation")
	protected Drawable getIcon(int aResourceId) {
		Drawable drawable = mIconCache.get(aResourceId);
		if (drawable == null) {
			// Bottom center puts the icon's tip on the item's coordinate.
			drawable = boundToHotspot(mResources.getDrawable(aResourceId), HotspotPlace.BOTTOM_CENTER);
			mIconCache.put(aResourceId, drawable);
		}
		return drawable;
	}

	/**
	 * return int - number of all items
	 */
	public synchronized int getCount() {
		return mAllItems.size();
	}
	
	/**
	 * return int - number of visible items
	 */
	@Override
	public synchronized int size() {
		return mVisibleItems.size();
	}

	/**
	 * Returning false disables snapping to items.
	 */
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}

}
