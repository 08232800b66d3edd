package at.velrelia.ar.opengl;

import at.velrelia.ar.CoordinateConverter;
import at.velrelia.ar.Observer;
import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.util.MathUtils;

import java.util.Observable;

/**
 * 
 * Holds the current position and orientation of the user and notifies
 * its observers when they change.
 * 
 */
public class GLCamera extends Observable implements Observer{

	private float deltaX;
	private float deltaY;
	private float deltaZ;
	private float roll;
	private float pitch;
	private float heading;
	private double[] coords;
	private float unusedOffset;
	private double height;
	private double latitude;
	private double longitude;
	private int labelRestriction;
	private ARGeoPoint closestPoint;
	private float matchedYpos;
	private boolean posChanged;
	private int lineOfSight;
	

	public GLCamera() {

	}

	/**
	 * Calculates the X and Z position coordinates of the camera/user.
	 * Coordinates are converted to UTM and then to OpenGL coordinates.
	 * Observers are notified of the changed position.
	 */
	@Override
	public void calculatePosition(double latitude, double longitude, double altitude) {
		this.coords = CoordinateConverter.toUTM(latitude, longitude, altitude);
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.height = altitude;
		
		// Same mapping as ARGeoPoint: UTM index 0 to x, altitude to y, index 1 negated to z. The
		// getDelta getters negate these again.
		this.deltaX = (float) this.coords[0];
		this.deltaY = (float) this.coords[2];
		this.deltaZ = (float) this.coords[1];
		this.deltaZ *= -1.0f;

		posChanged = true;

		// Observable delivers only after setChanged, so it must come before notifyObservers.
		setChanged();
		notifyObservers(this);
		
	}

	/**
	 * Calculate the view vector by transforming the coordinates into the
	 * opengl-coordinate-system
	 * 
	 * @param roll
	 * @param pitch
	 * @param heading
	 */

	public void calculateViewVector(double roll, double pitch, double heading) {
		this.heading = (float) MathUtils.clampAngle(heading);
		this.pitch = (float) pitch;
		this.roll = (float) roll;

		// Only marks the change; observers hear of it on the next notifyObservers call.
		setChanged();
	}

	
	public double[] getCoords() {
		// Returns the internal array itself, which is null until the first calculatePosition.
		return coords;
	}

	/**
	 * Negated x position of the camera.
	 */

	public float getDeltaX() {
		return -(this.deltaX);
	}

	/**
	 * Negated y position of the camera.
	 */

	public float getDeltaY() {
		return -(this.deltaY);
	}

	/**
	 * Negated z position of the camera.
	 */

	public float getDeltaZ() {
		return -(this.deltaZ);
	}

	@Override
	public double getHeading() {
		return heading;
	}

	@Override
	public double getHeight() {
		return height;
	}
	
	/**
	 * Check if a point is within the set label restriction distance.
	 * A restriction of 0 allows every point.
	 */
	public boolean getLabelRestrictionStatus(float labelDistance) {
		// The limit is inclusive.
		if((labelRestriction==0) || (labelDistance<=labelRestriction))
			return true;
		else
			return false;
	}

	@Override
	public double getLattitude() {
		return latitude;
	}

	public int getLineOfSight() {
		return lineOfSight;
	}
	
	@Override
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Gets the negated y position matched to the closest point.
	 * 
	 * @return matchedYpos
	 */
	public float getMatchedYpos() {
		return -(this.matchedYpos);
	}
	
	public float getPitch() {
		return pitch;
	}
	
	/**
	 * Check if the position of the camera has changed since last getting checked
	 * and reset this value to false for the next check.
	 * 
	 * @return <i>true</i> if the position has changed, <i>false</i> otherwise
	 */
	public boolean getPosChanged() {
		// Read and clear: only the first caller after a move sees true.
		boolean currentState = posChanged;
		posChanged = false;
		return currentState;
	}

	public float getRoll() {
		return roll;
	}

	/**
	 * Gets the negated web service y offset, which is never set.
	 * 
	 * @return unusedOffset
	 */
	public float getWebserviceYpos() {
		return -unusedOffset;
	}
	
	@Override
	public double[] positionInVector() {
		return this.coords;
	}
	
	/**
	 * Keeps the point closest to the camera and sets the matched
	 * y position from its altitude.
	 * 
	 * @param currentPoint
	 */
	public void setAndCheckForClosestPoint(ARGeoPoint currentPoint) {

		// closestPoint is never cleared. Each call keeps whichever of it and currentPoint is
		// nearer to the camera at that moment.
		if(this.closestPoint==null){
			this.closestPoint = currentPoint;
		} else {

			// Position values

			float posX = Math.abs(this.getDeltaX());
			float posY = Math.abs(this.getDeltaZ());
			float posXPrevious, posYPrevious, posXCurr, posYCurr;

			// Despite the names, "previous" holds currentPoint and "Curr" holds the stored
			// closestPoint.
			double[] previousUtmCoords = currentPoint.getUTMCoords();
			double[] currentUtmCoords = closestPoint.getUTMCoords();
			posXPrevious = (float)previousUtmCoords[0];
			posYPrevious = (float)previousUtmCoords[1];
			posXCurr = (float)currentUtmCoords[0];
			posYCurr = (float)currentUtmCoords[1];


			// Differences to the camera position
			posXPrevious = posX - posXPrevious;
			posYPrevious = posY - posYPrevious;
			posXCurr = posX - posXCurr;
			posYCurr = posY - posYCurr;

			posXPrevious = Math.abs(posXPrevious);
			posYPrevious = Math.abs(posYPrevious);
			posXCurr = Math.abs(posXCurr);
			posYCurr = Math.abs(posYCurr);

			// Euclidean distance
			double previousPointDist = Math.sqrt(posXPrevious * posXPrevious + posYPrevious * posYPrevious);
			double currPointDistance = Math.sqrt(posXCurr * posXCurr + posYCurr * posYCurr);


			// On a tie the stored point is kept.
			if(previousPointDist < currPointDistance){
				this.closestPoint = currentPoint;
			}
		}
		// Example: an altitude of 420 gives a matched y of 421.5.
		this.matchedYpos = (float)this.closestPoint.getAltitude() + 1.5f;
	}
	
	@Override
	public void setHeading(double angle) {
		// Unlike calculateViewVector, this neither clamps the angle nor marks a change.
		this.heading = (float) angle;
	}
	
	@Override
	public void setHeight(double height) {
		// Recomputes the whole position from the stored latitude and longitude and notifies
		// observers.
		calculatePosition(latitude, longitude, height);
	}
	
	/*
	 * Cycles the label restriction distance through 0, 100 and 200
	 */
	public void setLabelRestriction() {
		// Cycles 0, 100, 200, 0, where 0 means no restriction in getLabelRestrictionStatus.
		labelRestriction += 100;
		if(labelRestriction>=300){
			labelRestriction= 0;
		}
		
		setChanged();
		notifyObservers(this);
	}

	@Override
	public void setLatitude(double lattitude) {
		calculatePosition(lattitude, longitude, height);
	}

	/*
	 * Sets line of sight range
	 */
	@Override
	public void setLineOfSight(int lineOfSight) {
		this.lineOfSight = lineOfSight;
		
		setChanged();
		notifyObservers(this);
	}

	@Override
	public void setLongitude(double longitude) {
		calculatePosition(latitude, longitude, height);
	}
	
}
