/*
 * Gives each location kind a fixed numeric id and looks a kind up by that id. The ids skip values
 * such as 8 and 15, so they differ from the ordinals.
 */
package com.garsavex.models;

public enum LocationType {
	UNKNOWN(-1),
	GLOBE(1),
	CONTINENT(2),
	WORLD_REGION(3),
	COUNTRY(4),
	SUBREGION(5),
	REGION(6),
	CITY(7),
	NEIGHBORHOOD(9),
	ISLAND(10),
	BEACH(11),
	SPA_WELLNESS(12),
	SIGHT(13),
	MUSEUM_GALLERY(14),
	PARK_ZOO(16),
	BODY_OF_WATER(17),
	MOUNTAIN(18),
	NATIONAL_PARK(19),
	BAR(22),
	CLUB(23),
	HOTEL(24),
	RESTAURANT(25),
	CAFE(26),
	SHOP(27),
	RAILWAY_STATION(28),
	BUS_STATION(29),
	RENTALS(30),
	AIRPORT(31),
	FERRY_TERMINAL(32),
	THEATER_OPERA(33),
	OTHER_VENUE(34),
	THEME_PARK(35),
	SIGHTSEEING_TOUR(38),
	TOUR_ACTIVITY(39),
	HOSTEL(40),
	BED_AND_BREAKFAST(41),
	VACATION_RENTAL(42),
	CAMPING(43),
	CINEMA(44),
	TOURIST_INFORMATION(47),
	TOUR_OPERATOR(48);

	private int id;

	private LocationType (int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}

	
	/**
	 * Scans all constants linearly; an id that matches none, such as 8, returns UNKNOWN rather
	 * than null.
	 */
	public static LocationType getType (int id) {
		for (LocationType type : LocationType.values()) {
			if (type.getId() == id)
				return type;
		}
		return LocationType.UNKNOWN;
	}
}
