/*
 * Parses the package-deals XML reply into a list of PackageDeal objects. During SAX parsing, each
 * start tag whose local name is "list" becomes one deal, filled from that tag's attributes. The
 * three numeric attributes are parsed with -1 as the fallback value. A deal is kept only when both
 * its coupon id and its uses-per-client differ from -1. Deals are appended to a single list in
 * document order, and getPackageDeals hands that same list out.
 */
package com.garsavex.network.api;

import com.garsavex.models.PackageDeal;
import com.garsavex.network.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PackageDealsResponse extends XMLResponse {

	public final static String ELEMENT_PACKAGE_DEALS = "list";

	public final static String PACKAGE_DEAL_ATTR_DESCRIPTION_URL = "product_description_url";
	public final static String PACKAGE_DEAL_ATTR_BOOKSHELF_ICON = "bookshelf_icon_large";
	public final static String PACKAGE_DEAL_ATTR_COUPON_ID = "coupon_id";
	public final static String PACKAGE_DEAL_ATTR_DISCOUNT_TEXT = "discount";
	public final static String PACKAGE_DEAL_ATTR_BUTTON_TITLE = "product_button_title";
	public final static String PACKAGE_DEAL_ATTR_SUBTITLE = "product_subtitle";
	public final static String PACKAGE_DEAL_ATTR_TITLE = "product_title";
	public final static String PACKAGE_DEAL_ATTR_USES_PER_CLIENT = "uses_per_client";
	public final static String PACKAGE_DEAL_ATTR_USES_LEFT = "uses_left";
	public final static String PACKAGE_DEAL_ATTR_IN_APP_ID = "iapp_id";

	/**
	 * Filled by the content handler while parsing. The getter returns this instance itself, so
	 * callers see later additions and can change its contents.
	 */
	private List<PackageDeal> mDeals = new ArrayList<PackageDeal>();

	protected PackageDealsResponse(Request request, HttpResponse httpResponse,
			Exception exception) {
		super(request, httpResponse, exception);
	}

	public List<PackageDeal> getPackageDeals() {
		return mDeals;
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName,
					String qName, Attributes atts) throws SAXException {

				// Every other element is ignored. SAX Attributes.getValue returns null for an
				// attribute the tag does not carry, so the String setters below may receive null.
				if (ELEMENT_PACKAGE_DEALS.equals(localName)) {
					PackageDeal deal = new PackageDeal();
					deal.setProductDescriptionBaseUrl(atts
							.getValue(PACKAGE_DEAL_ATTR_DESCRIPTION_URL));
					deal.setBookshelfIconPath(atts
							.getValue(PACKAGE_DEAL_ATTR_BOOKSHELF_ICON));
					// The -1 fallback acts as the "absent" marker that the filter below tests.
					deal.setCouponID(parseInt(
							atts.getValue(PACKAGE_DEAL_ATTR_COUPON_ID), -1));
					deal.setDiscountText(atts
							.getValue(PACKAGE_DEAL_ATTR_DISCOUNT_TEXT));
					deal.setProductButtonTitle(atts
							.getValue(PACKAGE_DEAL_ATTR_BUTTON_TITLE));
					deal.setProductSubtitle(atts
							.getValue(PACKAGE_DEAL_ATTR_SUBTITLE));
					deal.setProductTitle(atts.getValue(PACKAGE_DEAL_ATTR_TITLE));
					deal.setUsesPerClient(parseInt(
							atts.getValue(PACKAGE_DEAL_ATTR_USES_PER_CLIENT),
							-1));
					deal.setUsesLeft(parseInt(
							atts.getValue(PACKAGE_DEAL_ATTR_USES_LEFT), -1));
					deal.setInAppId(atts.getValue(PACKAGE_DEAL_ATTR_IN_APP_ID));

					// Example: coupon_id="12" with uses_per_client missing gives usesPerClient -1,
					// so the deal is dropped. A missing uses_left also gives -1, but that alone
					// does not stop the deal from being added.
					if (deal.getCouponID() != -1
							&& deal.getUsesPerClient() != -1) {
						mDeals.add(deal);
					}
				}
			}
		};

	}
}
