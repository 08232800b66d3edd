/*
 * Checks Matrix2's pitch and roll rotation builders by turning unit vectors through the matrix
 * they fill and comparing the results with cos and sin of 30 degrees.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class Matrix2Test {

	private static double[] turn(boolean roll, double angle, double... vector) {
		double[] values = new double[16];
		// NaN in every slot means any entry the builder leaves unset but the transform reads turns
		// the result into NaN and fails the comparison.
		Arrays.fill(values, Double.NaN);
		if (roll)
			Matrix2.makeRollRotation(values, angle);
		else
			Matrix2.makePitchRotation(values, angle);
		Matrix2 matrix = new Matrix2();
		matrix.setValues(values);
		double[] result = new double[4];
		matrix.transform(vector, result);
		return result;
	}

	@Test
	public void pitchingDownLiftsWhatIsAheadAndRollTurnsAboutTheViewAxis() {
		double a = Math.toRadians(30);
		// ARControllerSW passes -pitch, and pitch > 0 looks down: a point ahead rises.
		assertArrayEquals(new double[]{0, Math.cos(a), Math.sin(a), 1}, turn(false, -a, 0, 1, 0), 1e-9);
		assertArrayEquals(new double[]{Math.cos(a), 0, Math.sin(a), 1}, turn(true, a, 1, 0, 0), 1e-9);
		// Roll leaves the y axis unchanged.
		assertArrayEquals(new double[]{0, 1, 0, 1}, turn(true, a, 0, 1, 0), 1e-9);
	}
}
