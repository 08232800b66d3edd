/*
 * Row model read from the sql_flat_location_hierarchy view of the GUIDES database, one row per
 * locationId and language. Each level of the hierarchy comes as an id plus a name in that
 * language. The getters and setters only copy fields.
 */
package com.garsavex.models;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.annotations.Database;
import com.garsavex.database.or.ResultSetView;
import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseView;

/**
 * The city, region and country of a location, with their names in one language.
 */
@Database(DatabaseManager.DatabaseType.GUIDES)
@DatabaseResultSource(type = ResultSetView.class, pkColumns = { "locationId", "language" })
@DatabaseView(DatabaseView.sql_flat_location_hierarchy)
public class FlatLocationHierarchy extends BaseModel {

	private static final long serialVersionUID = 6048512947135820236L;

	// With language, the key of the view row: the location whose city, region and country the
	// other fields describe.
	private int locationId;
	// Id of the city; cityName is its name in language, and regionId and countryId pair with their
	// names the same way.
	private int cityId;
	private int regionId;
	private int countryId;
	// Language of cityName, regionName and countryName.
	private Language language;
	private String cityName;
	private String regionName;
	private String countryName;

	public FlatLocationHierarchy() {
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getRegionId() {
		return regionId;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
}
