/*
 * Viewer's latitude, longitude, height and heading; positionInVector supplies the coordinate array
 * that POIs measure their distance against.
 */
package at.velrelia.ar;

public interface Observer {
	public double getLattitude();
	public double getLongitude();
	public double getHeight();
	public double getHeading();
	
	public double[] positionInVector();

	
	public void setLatitude(double latitude);
	public void setLongitude(double longitude);
	public void setHeight(double height);
	public void setHeading(double heading);
	
	public void calculatePosition(double lat, double lon, double alt);
	

	public void setLineOfSight(int lineOfSight);
}
