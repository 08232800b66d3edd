/*
 * Smoothing step: each call takes the next raw value and returns the smoothed one.
 */
package at.velrelia.ar;

public interface Smoother {

	public double average(double value);
}
