package at.velrelia.ar;

import at.velrelia.ar.opengl.GLDrawable;

/**
 * ARGeoObject represents a Point of Interest
 * The interface provides a set of needed methods
 * to perform Georeferencing.
 * 
 * @see GLDrawable
 *
 */
public interface ARGeoObject extends GLDrawable {
	/**
	 * ARLayer.drawLayer sorts implementations by getInclinationToObserver, calls setMetricLabel
	 * before every draw and passes a GLCamera as the Observer. ARGeoArea ignores setCategory, so
	 * getCategory need not return the value last set.
	 */
	public long getID();

	/**
	 * calculates UTM Position
	 */
	public void calculateGeoPosition();

	/**
	 * returns the distance for a observer postion to the PoI
	 * @param pos
	 * @return
	 */
	public float getDistanceToObserver(double[] pos);


	/**
	 * returns the latitude of the PoI
	 * @return
	 */
	public double getLatitude();

	/**
	 * returns the longitude of the PoI
	 * @return
	 */
	public double getLongitude();

	/**
	 * returns the name of the PoI
	 * @return
	 */
	public String getName();

	/**
	 * returns the category of the PoI
	 * @return
	 */
	public String getCategory();

	/**
	 * returns the UTM Coords of the PoI
	 * @return
	 */
	public double[] getUTMCoords();

	/**
	 * returns an Object. The object is selected from the 
	 * properties hashmap
	 * @param key the category of the property
	 * @return Object
	 */
	public Object getProperty(String key);

	/**
	 * returns an Object. The object is selected from the 
	 * properties hashmap
	 * @param name the Name of the Object
	 * @param key the category of the property
	 * @return Object
	 */
	public Object getProperty(String name, String key);

	/**
	 * setProperty is used to set the property to the Object selected from 
	 * the hashMap via the key
	 * @param key category
	 * @param value value for the property-key
	 */
	public void setProperty(String key, Object value);

	/**
	 * setProperty is used to set the property to the Object selected from 
	 * the hashMap via the key
	 * @param key category
	 * @param value value for the property-key
	 * @param name to identify the property in the properties Hash map
	 */
	public void setProperty(String key, String name, Object value);

	/**
	 * returns an String value. The Object selected from the properties
	 * hashMap is cast to a String
	 * 
	 * @param key category
	 * @return string value
	 */
	public String getPropertyString(String key);

	/**
	 * returns an String value. The Object selected from the properties
	 * hashMap is cast to a String
	 * 
	 * @param key category
	 * @param name to identify the property in the properties Hash map
	 * @return string value
	 */
	public String getPropertyString(String key, String name);

	
	/**
	 * returns the inclination to an observer. This method can be used
	 * for a more intelligent Label placement
	 * 
	 * @param observer
	 * @return the inclination as float value
	 */
	public float getInclinationToObserver(Observer observer);
	
	/**
	 * returns true if the Object is visible the Camera points to a
	 * PoI.
	 * 
	 * @return true if PoI is in FOV otherwise false
	 */
	public boolean isVisible();
	
	/**
	 * set the ID of the Object
	 * 
	 * @param id
	 */
	public void setID(long id);
	
	/**
	 * used by Geometries (ARGeoLine and ARGeoArea
	 * to separate the height information from the distance
	 * label
	 * 
	 * @param show
	 */
	public void setMetricLabel(boolean show);

	/**
	 * use to create VertexBuffers for Point, Line, and Area
	 */
	@Override
	public void createVertexModels();
	
	/**
	 * returns the Height value of a PoI
	 * 
	 * @return
	 */
	public double getHeight();

	/**
	 * setting the name of the PoI
	 * 
	 * @param name
	 */
	public void setName(String name);
	
	/**
	 * setting the category of the PoI
	 * 
	 * @param category
	 */
	public void setCategory(String category);

}
