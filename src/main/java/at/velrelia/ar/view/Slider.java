package at.velrelia.ar.view;

/**
 * Interface for basic slider functionality
 * @see at.velrelia.ar.view.OnProgressChangeListener 
 */
public interface Slider {
	/**
	 * Registers the listener notified whenever this slider's progress value changes.
	 */
	public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener);
}
