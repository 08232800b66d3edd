/*
 * Parses guide search results from XML into TransientGuide objects. Each start tag named "list"
 * yields one guide built from its attributes, stamped with the language passed in by the request.
 * Numeric attributes fall back to 0, except type_id and typegroup_id, which fall back to 7 and 2.
 * Coordinates are parsed as doubles with fallback 0. Each guide also gets a Texts object with the
 * same language and location id, the guide's name and the type and parent names from the tag. A
 * guide is kept only when its name is non-null and its location id is non-zero. Guides accumulate
 * in one list, in document order, which getGuides returns directly.
 */
package com.garsavex.network.api;

import com.garsavex.models.Language;
import com.garsavex.models.Texts;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SearchGuideResponse extends XMLResponse {

	/**
	 * Same local name that PackageDealsResponse matches, so each class relies on being used only
	 * for its own call's reply.
	 */
	public final static String ELEMENT_LOCATION = "list";

	public final static String LOCATION_ATTR_NAME = "name";
	public final static String LOCATION_ATTR_VOTES = "votes";
	public final static String LOCATION_ATTR_ADDED_TO_TRIP_COUNT = "added_to_trip_count";
	public final static String LOCATION_ATTR_LONGITUDE = "longitude";
	public final static String LOCATION_ATTR_LATITUDE = "latitude";
	public final static String LOCATION_ATTR_ID = "id";
	public final static String LOCATION_ATTR_IAPP_ID = "iapp_id";
	public final static String LOCATION_ATTR_PRODUCT_TYPE_ID = "product_type_id";
	public final static String LOCATION_ATTR_TYPEGROUP_ID = "typegroup_id";
	public final static String LOCATION_ATTR_TYPE_ID = "type_id";
	public final static String LOCATION_ATTR_TRIP_ID = "trip_id";
	public final static String LOCATION_ATTR_MARKET_PRODUCT_CODE = "market_product_code";
	public final static String LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER = "guide_location_count_communicated";
	public final static String LOCATION_ATTR_MARKET_PRICE = "price";
	public final static String LOCATION_ATTR_LOCATIONS_NUMBER = "guide_location_count";
	public final static String LOCATION_ATTR_BOOKSHELF_IMAGE_URL = "bookshelf_icon_large";

	public final static String LOCATION_ATTR_TYPE_NAME = "type_name";
	public final static String LOCATION_ATTR_PARENTS_NAME = "parents_name";
	public final static String LOCATION_ATTR_KEYWORDS = "keywords";

	private List<TransientGuide> mGuides = new ArrayList<TransientGuide>();
	/**
	 * Passed in by SearchGuideRequest.buildResponse and copied onto every guide and Texts object.
	 */
	private Language mLanguage = null;

	protected SearchGuideResponse(Language language, Request request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
		mLanguage = language;

	}

	public List<TransientGuide> getGuides() {
		return mGuides;
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(final String uri, final String localName, final String qName, final Attributes atts)
					throws SAXException {

				if (ELEMENT_LOCATION.equals(localName)) {
					TransientGuide guide = new TransientGuide();
					guide.setLanguage(mLanguage);
					guide.setName(atts.getValue(LOCATION_ATTR_NAME));
					guide.setVotes(parseInt(atts.getValue(LOCATION_ATTR_VOTES), 0));
					guide.setAddedToTripCount(parseInt(atts.getValue(LOCATION_ATTR_ADDED_TO_TRIP_COUNT), 0));
					guide.setLongitude(parseDouble(atts.getValue(LOCATION_ATTR_LONGITUDE), 0));
					guide.setLatitude(parseDouble(atts.getValue(LOCATION_ATTR_LATITUDE), 0));
					// Unlike the other numbers, these fall back to 7 and 2 instead of 0.
					guide.setCategorySubId(parseInt(atts.getValue(LOCATION_ATTR_TYPE_ID), 7));
					guide.setCategoryId(parseInt(atts.getValue(LOCATION_ATTR_TYPEGROUP_ID), 2));

					// A fallback of 0 here causes the guide to be dropped by the check at the end.
					guide.setLocationId(parseInt(atts.getValue(LOCATION_ATTR_ID), 0));
					guide.setInAppProductId(atts.getValue(LOCATION_ATTR_IAPP_ID));
					guide.setProductTypeId(parseInt(atts.getValue(LOCATION_ATTR_PRODUCT_TYPE_ID), 0));
					guide.setTripId(parseInt(atts.getValue(LOCATION_ATTR_TRIP_ID), 0));
					guide.setMarketProductCode(atts.getValue(LOCATION_ATTR_MARKET_PRODUCT_CODE));
					// Price and market product code are kept as the raw attribute strings,
					// unparsed.
					guide.setPrice(atts.getValue(LOCATION_ATTR_MARKET_PRICE));
					guide.setNumberOfLocations(parseInt(atts.getValue(LOCATION_ATTR_LOCATIONS_NUMBER), 0));
					guide.setCommunicatedNumberOfLocations(parseInt(atts.getValue(LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER), 0));
					guide.setBookShelfImageURL(atts.getValue(LOCATION_ATTR_BOOKSHELF_IMAGE_URL));
					guide.setKeywords(atts.getValue(LOCATION_ATTR_KEYWORDS));

					Texts texts = new Texts();
					texts.setLanguage(mLanguage);
					// Copied from the guide after it is parsed, so both objects share the same id.
					texts.setLocationId(guide.getLocationId());

					texts.setCategorySubName(atts.getValue(LOCATION_ATTR_TYPE_NAME));

					texts.setName(guide.getName());

					texts.setParentsName(atts.getValue(LOCATION_ATTR_PARENTS_NAME));

					guide.setTexts(texts);

					guide.setLanguage(mLanguage);

					// Example: a tag with name="Mitte" whose id resolves to 0 is skipped. So is a
					// tag with an id but no name attribute, because getValue returns null.
					if (guide.getName() != null && guide.getLocationId() != 0) {
						mGuides.add(guide);
					}
				}

			}
		};
	}

}
