/*
 * Draws augmented-reality points of interest onto the canvas and resolves taps on them. Once a
 * controller is set and start has been called, each onDraw takes the controller's visible objects,
 * numbers runs of close inclination, re-sorts them by distance and hands each to a renderer chosen
 * by category, then layer, then a default. The same draw pass measures its own frame rate and
 * adjusts the controller's fps and the sortEnabled flag. Touch-downs are hit-tested against the
 * layers given to setLayerList, and hits go to the selection listeners.
 */
package at.velrelia.ar.view.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import at.velrelia.ar.ARController;
import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.ARLayer;
import at.velrelia.ar.DistanceComparator;
import at.velrelia.ar.InclinationComperator;
import at.velrelia.ar.Observer;
import at.velrelia.ar.Projection;
import at.velrelia.ar.SelectionListener;
import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.renderer.DefaultRenderer;
import at.velrelia.ar.renderer.PoiRenderer;
import at.velrelia.ar.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public final class ProjectionView extends View implements Projection
{
	private static final String licenseKeyData = "135865870955106706939254033941004502334466603590523676919037034527928587564584414369148401993039516845485362438743327946028083520557752665462294729163937708968491801423753756150753333624236740827176837773147512630973837600571027389180870016138877841115586136697487352709124979542281097662695419478170293994499",
								licenseKeyExponent = "65537";
	/**
	 * Holds the result of the last touch-down or setSelectedPoi. getSelectedPois and the listeners
	 * receive this same list, and the next touch-down clears it.
	 */
	private ArrayList<ARGeoObject> selectedPois = new ArrayList<ARGeoObject>();

	private PoiRenderer defaultRenderer;

	/**
	 * Renderers keyed by category. An entry here takes precedence over both a layer's renderer and
	 * the default.
	 */
	private Hashtable<String, PoiRenderer> poiRenderers = new Hashtable<String, PoiRenderer>();

	private ARController controller;

	private List<ARLayer> layers;

	private double lineOfSight;

	private int maxLineOfSight, minLineOfSight;

	private Observer observer;

	private InclinationComperator inclinationComparator = new InclinationComperator(false);
	private DistanceComparator distanceComparator = new DistanceComparator(false);

	private int frameCount = 0;
	private long frameStartTime = new Date().getTime();
	private boolean showFocusedPoiIfNoHit = false;
	private ARGeoObject focusedPoi;
	/**
	 * When false, onDraw skips inclination clustering and distance sorting, and every point is
	 * drawn with cluster number 1.
	 */
	private boolean sortEnabled = true;
	private boolean started = false;
	private float lastFps = Float.NaN;
	private boolean licenseSet = false;

	private List<SelectionListener> selectionListeners;

	private boolean unusedFlag;

	/**
	 * Picks the category renderer if one is registered, otherwise the layer's renderer, otherwise
	 * defaultRenderer. onDraw passes a null layer, so there only the category map and the default
	 * are consulted.
	 */
	private PoiRenderer rendererFor(final ARLayer aLayer, final ARGeoObject aPoi)
	{
		return (poiRenderers.containsKey(aPoi.getCategory()) ?
				poiRenderers.get(aPoi.getCategory()) :
					(aLayer != null && aLayer.getRenderer() != null ? aLayer.getRenderer() : defaultRenderer));
	}

	public ProjectionView(final Context aContext, final AttributeSet aAttributSet, final int aDefStyle)
	{
		super(aContext, aAttributSet, aDefStyle);

		init();
	}

	@SuppressWarnings("unused")
	public ProjectionView(final Context aContext, final AttributeSet aAttributes)
	{
		super(aContext, aAttributes);

		init();
	}

	public ProjectionView(final Context aContext)
	{
		super(aContext);

		init();
	}

	private void init()
	{
		defaultRenderer = new DefaultRenderer();
		selectionListeners = new ArrayList<SelectionListener>();
	}

	@SuppressWarnings("unused")
	private void updateFrameRate()
	{
		if(controller!=null)
		{
			frameCount++;

			long now = new Date().getTime();
			long elapsedTime = now - frameStartTime;
			float frameRate = (float)frameCount*1000f/(float)elapsedTime;

			if(elapsedTime>1000)
			{
				if(!Float.isNaN(lastFps))
					frameRate = (lastFps+frameRate)/2f;

				lastFps = frameRate;

				Log.i("Framerate Drawing", "+++ FPS: "+frameRate+" ("+frameCount+" frames in "+elapsedTime+" ms)");

				frameStartTime = System.currentTimeMillis();
				frameCount = 0;

				if(frameRate<15)
				{
					int currentFPS = controller.getFps();

					if(currentFPS<frameRate+1 && currentFPS < 25)
						controller.setFps(currentFPS+1);
				}

				if(frameRate>5)
				{
					sortEnabled = true;
				}

				if(frameRate<10)
				{
					if(controller!=null)
					{
						int currentFPS = controller.getFps();
						if(currentFPS-1>frameRate+1 && currentFPS-1>=3)
							controller.setFps(currentFPS-1);
						else if(frameRate<2.5)
							sortEnabled = false;
					}
					else if(frameRate<2.5)
						sortEnabled = false;
				}
			}
		}
	}

	private void notifySelectionListeners()
	{
		for (SelectionListener l : selectionListeners)
		{
			l.poiSelected(selectedPois);
		}
	}

	public final void addSelectionListener(SelectionListener aSelectionListener)
	{
		selectionListeners.add(aSelectionListener);
	}

	public final List<ARGeoObject> getSelectedPois()
	{
		return selectedPois;
	}

	/**
	 * Holds this view's monitor, so the synchronized setLayerList and setSelectedPoi cannot
	 * interleave with a frame. Without a controller nothing is drawn, not even the superclass
	 * background.
	 */
	@Override
	protected final synchronized void onDraw(Canvas canvas)
	{
		if(controller==null)
			return;

		boolean emptyFrame = true;

		final HashMap<ARGeoObject, Integer> clusterNumbers = new HashMap<ARGeoObject, Integer>();

		if(started)
		{
			if(controller!=null)
			{
				// Counts this frame and, once more than a second has passed, evaluates the rate.
				// Example: 40 frames in 1250 ms gives 40*1000/1250 = 32 fps.
				frameCount++;

				long now = new Date().getTime();
				long elapsedTime = now - frameStartTime;
				float frameRate = (float)frameCount*1000f/(float)elapsedTime;

				if(elapsedTime>1000)
				{
					if(!Float.isNaN(lastFps))
						frameRate = (lastFps+frameRate)/2f;

					lastFps = frameRate;

					Log.i("Framerate Drawing", "+++ FPS: "+frameRate+" ("+frameCount+" frames in "+elapsedTime+" ms)");

					frameStartTime = System.currentTimeMillis();
					frameCount = 0;

					if(frameRate<15)
					{
						int currentFPS = controller.getFps();

						// Below 15 fps the controller's target rises by one while it is under the
						// measured rate plus one and below 25. Example: measured 12 with target 10
						// sets 11.
						if(currentFPS<frameRate+1 && currentFPS < 25)
							controller.setFps(currentFPS+1);
					}

					if(frameRate>5)
					{
						sortEnabled = true;
					}

					if(frameRate<10)
					{
						if(controller!=null)
						{
							int currentFPS = controller.getFps();
							// Below 10 fps the target drops by one if the lowered value still
							// exceeds the measured rate plus one and stays at least 3. Example:
							// measured 6 with target 9 sets 8. Sorting is disabled only when no
							// step is possible and the rate is under 2.5.
							if(currentFPS-1>frameRate+1 && currentFPS-1>=3)
								controller.setFps(currentFPS-1);
							else if(frameRate<2.5)
								sortEnabled = false;
						}
						else if(frameRate<2.5)
							sortEnabled = false;
					}
				}
			}

			// The list is sorted in place below, so the order of whatever list the controller
			// returns is changed.
			List<ARGeoObject> visiblePois = controller.getVisibleARObjects();

			emptyFrame = (visiblePois.size() == 0);

			clusterNumbers.clear();

			if(visiblePois.size() > 0)
			{
				emptyFrame = false;
			}

			/*
			 * Inclination
			 */
			inclinationComparator.setObserver(observer);

			if(sortEnabled)
			{
				Collections.sort(visiblePois, inclinationComparator);

				float lastInclination = Float.NaN;
				int clusterCount = 1;

				for (ARGeoObject poi : visiblePois)
				{
					float currentInclination = poi.getInclinationToObserver(observer);

					if(!Float.isNaN(lastInclination))
					{
						// A point within 5 of the previous point's clamped inclination continues
						// the run and gets the next number, and a larger gap restarts at 1.
						// Example: gaps of 2, 3 and 12 give 1, 2, 3, 1.
						float clusterDist = (float)MathUtils.clampAngle(lastInclination-currentInclination);

						if(clusterDist<=5f)
							clusterCount++;
						else
							clusterCount = 1;
					}
					clusterNumbers.put(poi, clusterCount);
					lastInclination = currentInclination;
				}

				/*
				 * Distance
				 */
				distanceComparator.setObserver(observer);
				// Re-sorted by distance for drawing order. The cluster numbers survive because the
				// map is keyed by object, not by index.
				Collections.sort(visiblePois, distanceComparator);
			}

			PoiRenderer renderer;
			int cluster;

			for (ARGeoObject poi : visiblePois)
			{
				if(poi.isVisible())
				{
					renderer = rendererFor(null, poi);

					// Line renderers draw with cluster 1 and no offset. Other renderers draw only
					// ARGeoPoint instances, so any other object type is skipped.
					if (renderer.isLineRenderer())
						renderer.drawPoi(canvas, poi, false, false, (int)lineOfSight, maxLineOfSight, minLineOfSight, observer,1);
					else if(poi instanceof ARGeoPoint)
					{
						ARGeoPoint aPoi = (ARGeoPoint)poi;
						// The map is filled only when sorting ran, hence the fallback to 1.
						cluster = sortEnabled ? clusterNumbers.get(poi) : 1;
						// The canvas is shifted by the point's offset for the draw and shifted
						// back afterwards, so later points start from the untranslated canvas.
						canvas.translate(aPoi.getOffsetX(), aPoi.getOffsetY());
						renderer.drawPoi(canvas, poi, false, false, (int)lineOfSight, maxLineOfSight, minLineOfSight, observer, cluster);
						canvas.translate(-aPoi.getOffsetX(), -aPoi.getOffsetY());
					}
				}
			}
		}
		// The superclass draws its background only when the view is stopped or no point was
		// visible.
		if(emptyFrame)
		{
			super.onDraw(canvas);
		}
	}

	/**
	 * Handles only ACTION_DOWN, hit-testing every enabled layer that has data with the renderer
	 * rendererFor picks for that layer. With at least one hit the listeners are notified and true
	 * is returned. With none, the superclass handles the event. Any other action returns false.
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent aMotionEvent)
	{
		final boolean result
			 = (aMotionEvent.getAction() == MotionEvent.ACTION_DOWN);

		if (result)
		{
			final float x = aMotionEvent.getX();
			final float y = aMotionEvent.getY();

			selectedPois.clear();

			if(layers!=null)
			for (ARLayer layer : layers)
			{
				if(!layer.isEnabled())
					continue;
				if (!layer.isDataSet())
					continue;

				for (ARGeoObject poi : layer.getVisiblePois())
				{
					PoiRenderer renderer = rendererFor(layer, poi);

					if(poi.isVisible() && poi instanceof ARGeoPoint)
					{
						ARGeoPoint aPoi = (ARGeoPoint)poi;
						if (renderer.withinPoi(x, y, poi, aPoi.getOffsetX(), aPoi.getOffsetY()))
							selectedPois.add(poi);
					}
				}
			}

			if (selectedPois.size() > 0)
				notifySelectionListeners();
			else
				return super.onTouchEvent(aMotionEvent);
		}

		return result;
	}

	public final void setAR(final ARController aEngine)
	{
		this.controller = aEngine;
	}

	public final void setFocusedPoi(ARGeoObject poi)
	{ }

	/**
	 * Synchronized with onDraw, so the list reference is swapped between frames. postInvalidate
	 * lets this be called off the UI thread.
	 */
	@Override
	public final synchronized void setLayerList(final List<ARLayer> aLayerList)
	{
		layers = aLayerList;

		postInvalidate();
	}

	public final boolean setLicenseKey(final String aLicenseKey)
	{
		licenseSet = true;
		return true;
	}

	public final void setLineOfSight(final double aLineOfSight)
	{
		lineOfSight = aLineOfSight;
	}

	public final void setMaxLineOfSight(final int aMaxLineOfSight)
	{
		maxLineOfSight = aMaxLineOfSight;
	}

	public final void setMinLineOfSight(final int aMinLineOfSight)
	{
		minLineOfSight = aMinLineOfSight;
	}

	public final void setObserver(final Observer aObserver)
	{
		observer = aObserver;
	}

	public final void setPoiRenderer(final String aCategory, final PoiRenderer aPoiRenderer)
	{
		poiRenderers.put(aCategory, aPoiRenderer);
	}

	public final synchronized void setSelectedPoi(final ARGeoObject aPoi)
	{
		selectedPois.clear();
		selectedPois.add(aPoi);
		postInvalidate();
	}

	public final void setShowFocusedPoiIfNoHit(final boolean aShowFocusedPoiIfNoHit)
	{
		this.showFocusedPoiIfNoHit = aShowFocusedPoiIfNoHit;
	}

	public final void start()
	{
		started = true;
	}

	public final void stop()
	{
		started = false;
	}

	public final void update()
	{
		postInvalidate();
	}
}
