/*
 * Extends Guide with values held only in memory, such as price, product code, image URL, keywords,
 * location counts and a Texts object. It also makes the guide filterable by name and keywords.
 * Texts are returned only for the language they were loaded in. Purchase state is read from the
 * database on demand, using the guide's location id, trip id and language.
 */
package com.garsavex.models;

import android.content.Context;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.FilterHelper;

import java.io.Serializable;

public class TransientGuide extends Guide implements Serializable, FilterHelper.Filterable {
    private static final long serialVersionUID = 7214680751599867420L;

    private Texts mTexts = null;
    private String mPrice = null;
    private String mMarketProductCode = null;
    private String mBookshelfImageUrl = null;
    private String mKeywords = null;
    /**
     * Two separate counts, both starting at 0; neither setter derives one from the other.
     */
    private int mNumberOfLocations = 0;
    private int mCommunicatedNumberOfLocations = 0;

    public void setTexts(Texts texts) {
        this.mTexts = texts;
    }

    /**
     * The languages are compared with == rather than equals.
     */
    @Override
    public Texts getTexts(Language language) {
        // The texts were loaded based on another language than what we currently want
        // or no texts have been set at all
        if(mTexts != null && mTexts.getLanguage() == language) {
            return mTexts;
        } else {
            return null;
        }
    }
    
	/**
	 * Builds selection arguments that bind guideId to this guide's location id, along with tripId
	 * and language. It then searches the GuidePurchaseState rows through a connected
	 * DatabaseManager, passing null as the second argument.
	 */
	public ResultSet<GuidePurchaseState> getPurchaseInfo(Context context) throws OrMapperException, DatabaseManagerException {
		SelectionArguments sa = new SelectionArguments();
		sa.add("guideId", getLocationId());
		sa.add("tripId", getTripId());
		sa.add("language", getLanguage());
		return DatabaseManager.connectedInstance(context, null)
				.getResultSet(GuidePurchaseState.class).search(sa);
	}

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String mPrice) {
        this.mPrice = mPrice;
    }

    @Override
    public String getMarketProductCode() {
        return mMarketProductCode;
    }

    @Override
    public void setMarketProductCode(String productCode) {
        this.mMarketProductCode = productCode;
    }

    public int getNumberOfLocations() {
        return mNumberOfLocations;
    }

    public void setNumberOfLocations(int mNumberofLocations) {
        this.mNumberOfLocations = mNumberofLocations;
    }

    public int getCommunicatedNumberOfLocations() {
        return mCommunicatedNumberOfLocations;
    }

    public void setCommunicatedNumberOfLocations(int mCommunicatedNumberOfLocations) {
        this.mCommunicatedNumberOfLocations = mCommunicatedNumberOfLocations;
    }

    public String getBookShelfImageURL() {
        return mBookshelfImageUrl;
    }

    public void setBookShelfImageURL(String mBookshelfImageURL) {
        this.mBookshelfImageUrl = mBookshelfImageURL;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String mKeywords) {
        this.mKeywords = mKeywords;
    }
    
    /**
     * Shows the guide by its name alone; a null name gives null.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * The name and the keywords, lowercased and without a separator; null keywords add nothing.
     * For example, name "Berlin" with keywords "City" gives "berlincity". A null name throws.
     */
    @Override
    public String getFilterString() {
        return getName().toLowerCase() + (getKeywords() == null ? "" : getKeywords().toLowerCase());
    }
}
