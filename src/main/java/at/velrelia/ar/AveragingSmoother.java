package at.velrelia.ar;

public class AveragingSmoother implements Smoother {
	private static final int DEFAULT_SIZE = 30;

	private double[] values = new double[DEFAULT_SIZE];

	private int writeIndex = 0;
	private int lastIndex = 0;
	private int count = 0;
	private int unusedIndex;

	private void reset(double value) {
		writeIndex = 1;
		lastIndex = 0;
		values = new double[DEFAULT_SIZE];
		values[0] = value;
		count = 1;
	}

	@Override
	public double average(double value) {
		final double CLAMP_LOWER_TRESHOLD = 40;
		final double CLAMP_UPPER_TRESHOLD = 320;
		// A value within 0.1 of the last stored sample is not stored; only the average over the
		// existing samples is returned.
		if (count == 0 || Math.abs(values[lastIndex] - value) > 0.1) {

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
			if (count >= values.length) count = values.length;

			if (writeIndex > values.length - 1) {
				writeIndex = 0;
			}
		}

		float rval = 0;
		// Sums slots 0..count-1. Once the ring is full that is all 30 slots, whatever their order.
		for (int i = 0; i < count; i++) {
			rval += values[i];
		}

		rval /= count;

		return rval;
	}

}
