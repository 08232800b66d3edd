/*
 * Callback receiving AR mode switches and orientation changes as azimuth, pitch and roll.
 */
package at.velrelia.ar;

public interface ARListener {
	public void modeChanged(ARMode mode);
	public void orientationChanged(double azimuth, double pitch, double roll);
}
