/*
 * A compass widget made of a fixed background and a rose image on top, which is rotated by the
 * current heading. It also draws a dot for each point of interest within the set radius, placed
 * relative to the observer. Setters store state in protected fields and request a redraw. The
 * inner view reads that state each time it draws, so both the observer and the POI list must be
 * set before any dots appear.
 */
package com.garsavex.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.Compass;
import at.velrelia.ar.Observer;

import com.garsavex.android.bestofberlin.R;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CompassView extends RelativeLayout implements Compass {
	public static double NORTH = 0.;
	public static double WEST = 90.;
	public static double SOUTH = 180.;
	public static double EAST = 270.;

	protected double heading = 45.;
	protected List<ARGeoObject> poiList;
	protected Bitmap peakIcon;
	protected Observer observer;
	/**
	 * Radius in the same units as the UTM coordinates; it maps to a quarter of the view's width
	 * and height. A change is seen only at the next redraw, since setDistance does not invalidate.
	 */
	protected double distance = 100000;

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		initView();
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		initView();
	}

	public CompassView(Context context) {
		super(context.getApplicationContext());
		initView();
	}

	private void initView() {
		setBackgroundResource(R.drawable.ar_compass_constant);
		ImageView imageView = new CompassContentView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		imageView.setLayoutParams(params);
		addView(imageView);
		BitmapDrawable peak = (BitmapDrawable) getResources().getDrawable(R.drawable.ar_compass_bleep);
		peakIcon = peak.getBitmap();
		setHeading(30);
	}

	@Override
	public void setHeading(double heading) {
		this.heading = heading;
		postInvalidate();
	}

	public List<ARGeoObject> getPoiList() {
		return poiList;
	}

	@Override
	public void setPoiList(List<ARGeoObject> poiList) {
		this.poiList = poiList;
		postInvalidate();
	}

	@Override
	public void setObserver(Observer observer) {
		this.observer = observer;
		postInvalidate();
	}

	@Override
	public void update() {
		postInvalidate();
	}

	@Override
	public void setDistance(double distance) {
		this.distance = distance;
	}

	private class CompassContentView extends ImageView {

		public CompassContentView(Context context) {
			super(context);
			setImageResource(R.drawable.ar_compass_rose);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = this.getWidth();
			int h = this.getHeight();
			// Rotating by minus the heading around the centre turns the rose and the dots drawn
			// after it together.
			canvas.rotate((float) -heading, w / 2, h / 2);
			super.onDraw(canvas);
			if (poiList != null && observer != null) {
				double[] observerVect = observer.positionInVector();
				for (ARGeoObject poi : poiList) {
					if (distance >= poi.getDistanceToObserver(observer.positionInVector())) {
						double[] poiCoords = poi.getUTMCoords();
						double x = poiCoords[0] - observerVect[0];
						double y = poiCoords[1] - observerVect[1];
						// Example: with distance 100000 and width 400, a POI 50000 east lands at
						// 200 + 0.5 * 100 = 250. y is subtracted because screen y grows downward.
						x = w / 2 + x / distance * w / (double) 4;
						y = h / 2 - y / distance * h / (double) 4;
						Paint p = new Paint();
						p.setColor(Color.LTGRAY);
						canvas.drawBitmap(peakIcon, (float) x - 7, (float) y - 7, p);
					}
				}
			}
		}
	}
}
