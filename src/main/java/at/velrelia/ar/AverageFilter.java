package at.velrelia.ar;

import at.velrelia.ar.util.MathUtils;

public class AverageFilter implements Smoother {
	private static final int DEFAULT_SIZE = 100;
	private int size = DEFAULT_SIZE;
	private double[] values = new double[size];

	private int writeIndex = 0;
	private int lastIndex = 0;
	private int count = 0;

	private float smoothedValue;

	public AverageFilter() {}

	/**
	 * size must be at least 2, because reset writes to index 1 next.
	 */
	public AverageFilter(int size) {
		this.size = size;
		values = new double[this.size];
	}

	private void reset(double value) {
		writeIndex = 1;
		lastIndex = 0;
		values = new double[size];
		values[0] = value;
		count = 1;
	}

	@Override
	public double average(double value) {
		final double CLAMP_LOWER_TRESHOLD = 40;
		final double CLAMP_UPPER_TRESHOLD = 320;
		// Samples are angles in 0..360. A jump over 320 is treated as crossing 0/360; e.g. last
		// 350 and new 10 stores 370, so the average stays near 360.
		values[writeIndex] = value;

		// value now has changed from 0 to 360 -> Adapt value for calculating average
		if (Math.abs(values[writeIndex] - values[lastIndex]) > CLAMP_UPPER_TRESHOLD) {
			if (values[lastIndex] >= CLAMP_UPPER_TRESHOLD) {
				// value currently 0-40 but last 320-360
				values[writeIndex] = value + 360;
			} else {
				// value currently 320-360 but last 0-40
				values[writeIndex] = value - 360;
			}
		} else if (Math.abs(values[writeIndex] - values[lastIndex]) > CLAMP_LOWER_TRESHOLD) {
			// value has changed more than lower threshold, reset filter to reduce snap
			reset(value);
			return value;
		}

		lastIndex = writeIndex;
		writeIndex++;
		count++;
		// count is capped at the buffer length once the ring is full.
		if (count >= values.length) count = values.length;

		if (writeIndex > values.length - 1) {
			writeIndex = 0;
		}

		float rval = 0;
		boolean hitLastIndex = false;
		// walk backwards through the ring buffer until the last index is reached again
		for (int i = lastIndex; !hitLastIndex;) {
			rval += values[i];
			i--;
			if (i < 0) {
				i = count-1;
			}
			if (i == lastIndex) {
				hitLastIndex = true;
			}
		}

		rval /= count;
		values[writeIndex] = MathUtils.clampAngle(rval);

		if (Math.abs(smoothedValue - rval) < 1.0f) {
			smoothedValue = rval;
			return smoothedValue;
		} else {
			smoothedValue = rval;
			return rval;
		}

	}

}
