/*
 * Each call feeds the median of the last five inputs into a five-slot AverageFilter, so outliers
 * are dropped before averaging.
 */
package at.velrelia.ar;

public class CombinedSmoother implements Smoother {

	private MedianSmoother medianSmoother = new MedianSmoother();
	private AverageFilter averageFilter = new AverageFilter(5);
	
	@Override
	public double average(double value) {
		double rval = medianSmoother.average(value);
		
		rval = averageFilter.average(rval);
		return rval;
		
	}

}
