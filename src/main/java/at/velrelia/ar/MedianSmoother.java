/*
 * Returns the median of a sliding window over the last five inputs; once the window exceeds five,
 * the oldest value is removed from its head.
 */
package at.velrelia.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MedianSmoother implements Smoother {
	private LinkedList<Double> window = new LinkedList<Double>();

	private int windowSize = 5;

	private void clearWindow() {
		window.clear();
	}

	@Override
	public double average(double value) {
		double median = value;
		window.add(value);
		if (window.size() > windowSize) {
			window.remove();
		}

		List<Double> tmpWindow = new ArrayList<Double>(window);
		int count = tmpWindow.size();

		if (count > 0) {
			Collections.sort(tmpWindow);
			// An even count averages the two middle values, e.g. sorted 1, 3, 4, 8 gives 3.5; an
			// odd count takes the middle one, e.g. 1, 3, 9 gives 3.
			median = (double) (count % 2 == 0 ? (tmpWindow.get(count / 2 - 1) + tmpWindow.get(count / 2)) / 2.0d :			
				tmpWindow.get(count / 2));
		}

		return median;
	}

}
