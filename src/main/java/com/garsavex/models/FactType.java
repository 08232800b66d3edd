/*
 * Fact kinds, each with a numeric id and a linkable flag. Ids run from 1 to 122 with no gaps,
 * equal to declaration position plus one, which DatabaseModelFactory relies on when it turns an id
 * into a constant by index. Placeholder constants fill unused ids so that sequence holds.
 */
package com.garsavex.models;

public enum FactType {
	
	FLAG(1),
	BEST_TIME_TO_GO(2),
	UNKNOWN(3),
	CAPITAL(4),
	POPULATION(5),
	AREA(6),
	TIME_ZONE(7),
	LANGUAGES(8),
	RELIGIONS(9),
	GDP_PER_CAPITA_PPP(10),
	LITERACY(11),
	LIFE_EXPECTANCY(12),
	ELECTRICITY(13),
	ELECTRIC_PLUG_TYPE(14),
	CURRENCY_CODE(15),
	EXCHANGE_RATE(16),
	CALLING_CODE(17),
	
	/**
	 * Holds id 18 so that every later constant keeps index equal to id minus one; removing it
	 * would shift every later lookup by one.
	 */
	UNUSED_DUMMY_18(18),
	
	INTERNET_TLD(19),
	PRICE_LEVEL(20),
	OPENING_HOURS(21), 
	/**
	 * The two-argument form marks a fact linkable; only EXTERNAL_LINK, ADDRESS, TELEPHONE and
	 * EMAIL pass true.
	 */
	EXTERNAL_LINK(22,true), 
	ADDRESS(23,true), 
	TELEPHONE(24,true), 
	OTHER_NAMES(25), 
	EMAIL(26,true), 
	FAX(27), 
	CLASSIFICATION(28), 
	RATES(29), 
	PUBLIC_TRANSPORT_AND_PARKING(30), 
	
	GETTING_THERE(31), 
	CUISINE(32), 
	PAYMENT_OPTIONS(33), 
	LOW_RATE(34),
	VARTA_RATING(35), 
	VARTA_AWARD(36), 
	DISABLED_FRIENDLY(37), 
	FAMILY_FRIENDLY(38), 
	KID_FRIENDLY(39), 
	PET_FRIENDLY(40), 
	NO_SMOKING(41), 
	ECO_FRIENDLY(42), 
	CREDIT_CARDS(43), 
	AFRICAN_CUISINE(44), 
	ARABIAN_CUISINE(45), 
	ASIAN_CUISINE(46), 
	AUSTRALIAN_CUISINE(47), 
	AUSTRIAN_CUISINE(48), 
	BELGIAN_CUISINE(49), 
	BISTRO_CUISINE(50), 
	BRAZILIAN_CUISINE(51), 
	BREWERY_ALE_HOUSE_PUB_CUISINE(52), 
	BRITISH_CUISINE(53), 
	CALIFORNIAN_CUISINE(54), 
	CHINESE_CUISINE(55), 
	CZECH_CUISINE(56), 
	DANISH_CUISINE(57), 
	DUTCH_CUISINE(58), 
	EURO_ASIAN_CUISINE(59), 
	FAST_FOOD_CUISINE(60), 
	FINNISH_CUISINE(61), 
	FRENCH_CUISINE(62), 
	GERMAN_CUISINE(63), 
	GREEK_CUISINE(64), 
	HIGHWAY_RESTAURANT_CUISINE(65), 
	HOME_STYLE_CUISINE(66), 
	HUNGARIAN_CUISINE(67), 
	INDIAN_CUISINE(68), 
	INTERNATIONAL_CUISINE(69), 
	ITALIAN_CUISINE(70), 
	JAPANESE_SUSHI_CUISINE(71), 
	JEWISH_CUISINE(72), 
	KOREAN_CUISINE(73), 
	LOCAL_CUISINE(74), 
	MEDITERRANEAN_CUISINE(75), 
	MEXICAN_CUISINE(76), 
	NOUVELLE_CUISINE_CUISINE(77), 
	OTHER_CUISINE(78), 
	PERSIAN_CUISINE(79), 
	PORTUGUESE_CUISINE(80), 
	RUSSIAN_CUISINE(81), 
	SCANDINAVIAN_CUISINE(82), 
	SEAFOOD_CUISINE(83), 
	SNACKS_FINGERFOOD_CUISINE(84), 
	SOUTH_AMERICAN_CUISINE(85), 
	SPANISH_TAPAS_CUISINE(86), 
	STEAKHOUSE_CUISINE(87), 
	SWEDISH_CUISINE(88), 
	SWISS_CUISINE(89), 
	THAI_CUISINE(90), 
	TURKISH_CUISINE(91), 
	VEGETARIAN_CUISINE(92), 
	VIETNAMESE_CUISINE(93), 
	WHOLE_FOOD_CUISINE(94), 
	WINE_TAVERN_CUISINE(95), 
	AMERICAN_CUISINE(96), 
	
	/**
	 * Placeholder for id 97, for the same reason as id 18; it also falls inside the range that
	 * isCousineType accepts.
	 */
	UNUSED_DUMMY_97(97),
	
	PAKISTANI_CUISINE(98),
	NUMBER_OF_REVIEWS_IN_HOTELS_COMBINED(99), 
	CLEANLINESS_RATING(100), 
	SERVICE_RATING(101), 
	FACILITIES_RATING(102), 
	LOCATION_RATING(103), 
	PRICING_RATING(104), 
	ROOMS_RATING(105), 
	AGE_GROUP(106), 
	TOUR_DURATION(107), 
	MAXIMUM_TOUR_GROUP_SIZE(108), 
	TYPE_NAME(109), 
	TOUR_OPERATOR_NAME(110), 
	HIGHLIGHT(111), 
	INSIDER_TIP(112), 
	EXT_IMAGE_URL(113), 
	INTERESTED(114), 
	TOPIC(115), 
	NEIGHBORHOOD(116), 
	MUSIC_STYLES(117), 
	PARK_ACTIVITIES(118),
	EXTRAS(119),
	GENRE(120),
	CATEGORY(121),
	LOCATED_IN(122);
	
	/**
	 * Ids, not constants, of the facts listed for filtering; order here does not follow id order.
	 */
	public static final int[] FILTERABLE_FACTS = { TOUR_DURATION.getId(),
													PRICE_LEVEL.getId(),
													CLASSIFICATION.getId(),
													INTERESTED.getId(),
													TOPIC.getId(),
													NEIGHBORHOOD.getId(),
													MUSIC_STYLES.getId(),
													PARK_ACTIVITIES.getId(),
													EXTRAS.getId(),
													GENRE.getId(),
													CATEGORY.getId(),
													CUISINE.getId(),
													TYPE_NAME.getId(),
											};
	
	/**
	 * Id 3, used by DatabaseModelFactory as the fallback when a stored id has no constant.
	 */
	public static int UNKNOWN_FACTTYPE_ID = UNKNOWN.getId();
		
	private int id;
	/**
	 * Defaults to false; only the two-argument constructor changes it.
	 */
	private boolean linkable = false;
	
	private FactType(int id) {
		this.id=id;
	}
	
	private FactType(int id, boolean linkable) {
		this.id=id;
		this.linkable=linkable;
	}

	public int getId() {
		return id;
	}
	
	public boolean isLinkable() {
		return this.linkable;
	}
	
	/**
	 * Inclusive id range from 44 to 98, so 70 (ITALIAN_CUISINE) and 96 (AMERICAN_CUISINE) give
	 * true, while 32 (CUISINE) gives false.
	 */
	public static boolean isCousineType(int hardFactID) {
		return (hardFactID >= FactType.AFRICAN_CUISINE.getId() && hardFactID <= FactType.PAKISTANI_CUISINE.getId());
	}
}
