/*
 * Represents a purchasable bundle offer: titles, discount text, coupon and usage counts, store
 * identifiers, and price. Unlike the database models here it carries no table annotations. Two
 * values are derived. The description page URL is built from the base URL with the platform, cover
 * path and price appended as query parameters. The bookshelf icon URL is built once from a host
 * string resource plus the icon path, then cached.
 */
package com.garsavex.models;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.PurchasableItem;

public class PackageDeal extends BaseModel implements PurchasableItem {

	private static final long serialVersionUID = -7350419363226372970L;
	
	private int couponID;
	
	private int usesPerClient;
	/**
	 * Starts at -1 and keeps that value until setUsesLeft is called.
	 */
	private int usesLeft = -1;
	
	private String productTitle;
	private String productSubtitle;
	
	private String discountText;
	
	private String productButtonTitle;
	private String productDescriptionBaseUrl;
	
	private String bookshelfIconPath;
	private String bookshelfIconUrl;
	
	private String inAppId;
	private String marketProductCode;
	private String price;
	
	public int getCouponID() {
		return couponID;
	}
	public void setCouponID(int couponID) {
		this.couponID = couponID;
	}
		
	public int getUsesPerClient() {
		return usesPerClient;
	}
	public void setUsesPerClient(int usesPerClient) {
		this.usesPerClient = usesPerClient;
	}
	
	public String getProductTitle() {
		return productTitle;
	}
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}
	
	public String getProductSubtitle() {
		return productSubtitle;
	}
	public void setProductSubtitle(String productSubtitle) {
		this.productSubtitle = productSubtitle;
	}
	
	public String getDiscountText() {
		return discountText;
	}
	public void setDiscountText(String discountText) {
		this.discountText = discountText;
	}
	
	
	public void setBookshelfIconPath(String bookshelfIconPath) {
		this.bookshelfIconPath = bookshelfIconPath;
	}


	public String getProductButtonTitle() {		
		return productButtonTitle;
	}
	public void setProductButtonTitle(String productButtonTitle) {
		this.productButtonTitle = productButtonTitle;
	}
	
	/**
	 * A promoted deal is one with a non-null, non-empty button title; for example, "" gives false.
	 */
	public boolean isPromotedPackageDeal() {
		return productButtonTitle != null && productButtonTitle.length() != 0;
	}
	
	public String getProductDescriptionUrl() {
		return Uri.parse (productDescriptionBaseUrl).buildUpon()
				.appendQueryParameter ("platform", "android")
				.appendQueryParameter ("cover", bookshelfIconPath)
				.appendQueryParameter ("price", price)
				.build()
				.toString();
	}
	
	public String getProductDescriptionBaseUrl() {
		return productDescriptionBaseUrl;
	}
	
	public void setProductDescriptionBaseUrl(String productDescriptionUrl) {
		this.productDescriptionBaseUrl = productDescriptionUrl;
	}
	
	/**
	 * Returns the inAppId field, even though its name differs from the setter's.
	 */
	public String getInAppProductId() {
		return inAppId;
	}
	public void setInAppId(String inAppId) {
		this.inAppId = inAppId;
	}
	
	public String getBookShelfIconUrl(Context context) {
		if (bookshelfIconUrl != null)
			return bookshelfIconUrl;
		else if (bookshelfIconPath != null)
			bookshelfIconUrl = "http://" + context.getResources().getString(R.string.network_garsavex_host) + bookshelfIconPath;
		
		Log.v("garsavex", "Package deal image url" + bookshelfIconUrl);
		return bookshelfIconUrl;
	}

	
	/**
	 * The product title is what gets supplied as the purchase payload.
	 */
	public String getPayload() {
		return productTitle;
	}
	
	public String getMarketProductCode() {
		return marketProductCode;
	}
	public void setMarketProductCode(String marketProductCode) {
		this.marketProductCode = marketProductCode;
	}
	
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	
	public int getUsesLeft() {
		return usesLeft;
	}
	public void setUsesLeft(int usesLeft) {
		this.usesLeft = usesLeft;
	}
	
	public String getBookShelfIconPath() {
		return bookshelfIconPath;
	}

}
