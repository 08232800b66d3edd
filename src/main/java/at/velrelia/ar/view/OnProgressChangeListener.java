package at.velrelia.ar.view;

import android.view.View;

/**
 * Observer to track changing states in the slider.
 * @see at.velrelia.ar.view.Slider
 */
public interface OnProgressChangeListener {
	/**
	 * Called with the reporting view and its new progress value.
	 */
	public void onProgressChanged(View view, int progress);	
}
