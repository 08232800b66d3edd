/*
 * Builds ad requests and ad-unit paths for the guide app, and starts loading an ad only when the
 * device is online. The public request builders stack: the five-argument form calls the
 * four-argument form, which first gets a base request carrying the SIM carrier codes. It then
 * attaches guide, chapter, section and test-flag values through a mediation extras object.
 * getAdUnit assembles a slash-and-underscore path from string resources, the UI language, a
 * purchase letter, the placement, the ad type and its size. The nested enums supply these text
 * fragments, since each toString returns its keyword.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;

/**
 * Helper to generate and take care of Ads
 * 
 */
public class AdsHelper {

	/**
	 * AdRequest with a set of additional params.
	 * e.g.: Guide, chapter, section, test flag, User's carrier
	 */
    public static AdRequest getAdRequestWithAdditionalParams(Context context,
                         Guide guide, ServerSideChapter chapter, Section section) {
    	// Guide, chapter, section and test values are collected here, while the carrier codes are
    	// set directly on the base request as plain request extras.
    	AdMobAdapterExtras extras = new AdMobAdapterExtras();
    	AdRequest adRequest = getAdRequestWithAdditionalParams(context);
        if(guide != null){
        	extras.addExtra("guide_id", String.valueOf(guide.getLocationId()));
        	extras.addExtra("guide_name", String.valueOf(guide.getName()));
        	// The guide's purchase state must not be null, because the helper switches on it
        	// directly.
        	extras.addExtra("guide_type", getAdRequestGuideTypeString(guide.getPurchaseState()));
        	Log.i("garsavex","guide_id:"+String.valueOf(guide.getLocationId()));
        }
        if(chapter != null){
        	extras.addExtra("chapt_name", String.valueOf(chapter.getTitle()));
        	Log.i("garsavex","chapter_name: "+chapter.getTitle());
        }
        if(section != null){
        	// The section's toString gives its keyword, so MAP is sent as "Map".
        	extras.addExtra("g_section", section.toString());
        	Log.i("garsavex","g_section:"+ section);
        }
        
        // The test_ads boolean resource marks every request built by this app build as a test
        // request. When it is false, nothing is added.
        if(context.getResources().getBoolean(R.bool.test_ads) == true){
            extras.addExtra("test_ads", "1");
            Log.i("garsavex","test_ads=1 added to ad request: ");
        }

        // The collected extras are attached in one call, after all optional values are known.
        adRequest.setNetworkExtras(extras);
        return adRequest;
    }

    /**
     * AdRequest with a set of additional params.
     * This override supports poi-specific ads, by allowing
     * for an optional poi_id parameter
     */
    public static AdRequest getAdRequestWithAdditionalParams(Context context,
                         Guide guide, ServerSideChapter chapter, Section section, Integer poiId) {
        // Reuses the four-argument builder, then adds the POI id as a plain request extra rather
        // than to the mediation extras. A null poiId is passed on unchanged.
        AdRequest adRequest = getAdRequestWithAdditionalParams(context,guide,chapter,section);
        adRequest.addExtra("poi_id", poiId);
        Log.i("garsavex","poi_id:"+poiId);
        return adRequest;
    }

    /**
     * Get general AdRequest with some additional params and return the result
     */
	private static AdRequest getAdRequestWithAdditionalParams(Context context) {
        // Both codes default to empty strings, so the carrier extras are added even when no SIM
        // operator is reported.
        String carrierMCC_trunc = "", carrierMNC_trunc= "";

    	TelephonyManager telephonyManager= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
    	// The operator string is the country code followed by the network code. For example,
    	// "26201" splits into carriermcc "262" and carriermnc "01".
    	String carrierID = telephonyManager.getSimOperator();
    	
    	if(carrierID != null && carrierID.length() != 0) {
	    	carrierMCC_trunc = carrierID.substring(0,3);
	    	carrierMNC_trunc = carrierID.substring(3);
    	}

		AdRequest adRequest = new AdRequest();
    	adRequest.addExtra("carriermcc",carrierMCC_trunc);
		adRequest.addExtra("carriermnc", carrierMNC_trunc);
		
		return adRequest;
	}
	
	/**
	 * Delivery the AdRequest if network access is available
	 */
	public static void loadAd(Context context, AdView adView, AdRequest adRequest) {
		// The status comes from the shared NetworkManager instance. In any state other than ONLINE
		// the request is dropped, not stored, so callers must call again to show an ad later.
		NetworkManagerInterface.Status networkState = NetworkManager.getInstance(context).getStatus(context);
    	if(networkState == NetworkManagerInterface.Status.ONLINE) {
            adView.loadAd(adRequest);
    	}
	}

 
    /**
     * Get the AdUnit string with PURCHASE State
     */
    public static String getAdUnitPurchaseString(GuidePurchaseState.PurchaseState purchaseState) {
    	// Free and preview guides map to F, and paid and premium guides to P. A null state gives
    	// an empty string, which getAdUnit treats as an absent segment.
    	String purchaseStateString = "";
		if(purchaseState != null) {
			switch(purchaseState) {
			case BASIC_FREE:
			case PREVIEW:
				purchaseStateString = "F";
				break;
			case BASIC_PAID:				
			case PREMIUM:
				purchaseStateString = "P";				
				break;
			}
		}
		return purchaseStateString;
    }
    
    /**
     * Get the AdUnit String
     * /[Publisher-Code]/[Language]_[CMP]_[Product]_[Purchase]_[Placement]_[Ad Type]_[Ad Size]
     */
    public static String getAdUnit(Context context, Placement placement, AdType adType
    		, GuidePurchaseState.PurchaseState purchaseState) {

		Language lang = ActivityHelper.getLanguage(context.getResources());
		String purchaseStateString = getAdUnitPurchaseString(purchaseState);

    	// The underscore is added only after a non-empty letter, so a missing purchase state drops
    	// the whole segment instead of leaving two underscores in a row.
    	if(purchaseStateString.length() != 0) {
    		purchaseStateString += "_";
    	}
    	
    	// Example: with a language key of de, state PREMIUM, placement GUIDE and type BANNER, the
    	// path after the account segment is "DE_" + company + "_" + product +
    	// "_P_Guide_Banner_320x50".
    	return "/" + context.getString(R.string.DFP_account_garsavex)  
    			+ "/" + lang.getKey().toUpperCase() 
    			+ "_" + context.getString(R.string.adUnit_company) 
    			+ "_" + context.getString(R.string.adUnit_product) 
    			+ "_" + purchaseStateString 
    			+ placement 
    			+ "_" + adType  
    			+ "_" + getAdUnitSizeString(adType);
    }
    
    /**
     * Gives the readable guide type sent as the guide_type extra. Unlisted states give an empty
     * string.
     */
    private static String getAdRequestGuideTypeString(GuidePurchaseState.PurchaseState ps) {
    	switch(ps) {
		case BASIC_FREE:
			return "Basic Free";
		case PREVIEW:
			return "Preview";
		case BASIC_PAID:
			return "Basic Paid";				
		case PREMIUM:
			return "Premium";				
		default:
			return "";
    	}
    }

    /**
     * Get the AdUnit size String
     */
    private static String getAdUnitSizeString(AdType adtype) {
    	// Both interstitial kinds share one size, and their AdType keywords are both Int, so their
    	// ad units differ only by placement.
    	switch(adtype) {
		case INTERSTITIAL:
			return "320x480";
		case POI_INTERSTITIAL:
			return "320x480";
		case BANNER:
			return "320x50";
		default:
			return "";
    	}
    }
    
	/**
	 * The keyword, not the constant name, is what appears in the ad-unit path through toString, so
	 * changing a keyword changes the ad unit requested.
	 */
	public enum Placement {
	    START("Start"), 
	    GUIDE("Guide"), 
	    DOWNLOAD("Dwnld"),
	    POI_INTERSTITIAL("POIDtl"),
	    POI_LIST("POIList") ;

		private String keyword;

	    Placement(String keyword) {
	        this.keyword = keyword;
	    }

	    public String getKeyword() {
	    	return this.keyword;
	    }

		@Override
		public String toString() {
			return this.keyword; 
		}
	};

	/**
	 * INTERSTITIAL and POI_INTERSTITIAL yield the same Int text and the same size segment.
	 */
	public enum AdType{
	    INTERSTITIAL("Int"),
	    BANNER("Banner"),
	    POI_INTERSTITIAL("Int");

	    private String keyword;

	    AdType(String keyword) {
	        this.keyword = keyword;
	    }

	    public String getKeyword() {
	    	return this.keyword;
	    }

		@Override
		public String toString() {
			return this.keyword; 
		}
	};

    /**
     * The keyword is sent as the g_section request extra.
     */
    public enum Section {
        GUIDE("Guide"),
        DETAIL("Detail"),
        MAP("Map");

        private String keyword;

        Section(String keyword) {
            this.keyword = keyword;
        }

        public String getKeyword() {
            return this.keyword;
        }

        @Override
        public String toString() {
            return this.keyword;
        }
    }
}
