/*
 * Adapts the Amazon in-app purchasing SDK's observer callbacks to the billing fragment. Item data
 * becomes a list of InAppPurchaseInformation, and each purchase result status is mapped to exactly
 * one fragment callback. The fragment is supplied through setAbstractBillingFragment rather than
 * the constructor, so it must be set before responses arrive. The SDK-availability, user-id and
 * purchase-updates callbacks only log.
 */
package com.garsavex.billing.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.billing.InAppPurchaseInformation;

import java.util.ArrayList;
import java.util.HashMap;

public class AmazonInappObserver extends BasePurchasingObserver {
	/**
	 * Receives every result this observer forwards; it is null until setAbstractBillingFragment is
	 * called and can be replaced later.
	 */
	AbstractGuideBillingFragment mBillingFragment = null;
	
	public AmazonInappObserver(Context context) {
		super(context);
	}
	
	/**
	 * Set this before any response can arrive: the item-data handler uses the fragment directly,
	 * and only the purchase handler checks it for null.
	 */
	public void setAbstractBillingFragment(AbstractGuideBillingFragment fragment) {
		this.mBillingFragment = fragment;
	}
	
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		// put the items in a hashmap with values
		HashMap<String, Item> items = (HashMap<String, Item>) itemDataResponse.getItemData();
		
		// send to billing fragment
		ArrayList<InAppPurchaseInformation> ippis = new ArrayList<InAppPurchaseInformation>();
		// The map's values are iterated, so the order handed to the fragment follows HashMap
		// iteration, not SKU or catalog order.
		for (Item item : items.values()) {
			InAppPurchaseInformation info = new InAppPurchaseInformation(item.getSku(), item.getTitle(), item.getDescription(), item.getPrice());
			ippis.add(info);
		}
		// The fragment is called even when no items came back; it then receives an empty list.
		this.mBillingFragment.onInAppInformationRetrieved(ippis);
	}

	@Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    	Log.d("garsavex", "DDEBUG: AMAZON - on purchase response ");
    	
    	// Without a fragment the purchase result is logged as an error and dropped, with no later
    	// retry.
    	if (mBillingFragment == null) {
    		Log.e("garsavex", "ERROR: AMAZON - no billing gragment set");            		
    	} else {
    		if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) { //Request was Successful
    			Log.d("garsavex", "DDEBUG: AMAZON - on purchase SUCCESS");
    			Receipt receipt = purchaseResponse.getReceipt(); //Get the receipt from the purchase response object
    			// Only the receipt's SKU is passed on; the rest of the receipt is not used here.
    			this.mBillingFragment.onSuccessfulGuidePurchase(receipt.getSku());
    		} else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
    			this.mBillingFragment.onItemAlreadyPurchased();
    		} else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
    			this.mBillingFragment.onInvalidInappPurchaseId();
    		} else {
    			// Every status other than the three checked above goes to the parameterless
    			// onPurchaseError.
    			this.mBillingFragment.onPurchaseError();
    		}
    	}        	
    }
	
	
	 @Override
	    public void onSdkAvailable(boolean isSdkModeEnabled) {
	        Log.d("garsavex", "DDEBUG: AMAZON - sdk available: " + isSdkModeEnabled);
	    }
	 
	 @Override
	    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	        Log.d("garsavex", "DDEBUG: AMAZON - sdk onGetUserIdResponse: " + getUserIdResponse);
	    }
	 
	 @Override
	    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	        Log.d("garsavex", "DDEBUG: AMAZON - sdk onPurchaseUpdatesResponse: " + purchaseUpdatesResponse);
	    }
	}
