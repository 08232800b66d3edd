/*
 * Receives the Plasma in-app SDK callbacks on behalf of one billing fragment that is fixed at
 * construction. Only onPurchaseItemFinished acts on the fragment, turning the status code into a
 * success, invalid-id, cancelled or error callback. The item-list, purchase-initialization and
 * purchased-item callbacks only log ids, and only when the status is 0.
 */
package com.garsavex.billing.samsung;

import android.util.Log;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class PlasmaPurchaseListener implements PlasmaListener {
	/**
	 * Set once by the constructor and used only when a purchase finishes.
	 */
	AbstractGuideBillingFragment mBillingFragment = null;
	
	public PlasmaPurchaseListener(AbstractGuideBillingFragment fragment) {
		this.mBillingFragment = fragment;
	}

	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<ItemInformation> itemInformationList) {
		Log.d("garsavex","DDEBUG onItemInformationListReceived: transactionId: " + transactionId +", statusCode: " + statusCode );
		// The list is walked only on status 0, so the list of a failed query is never touched.
		if (statusCode == 0) {
			Iterator<ItemInformation> ii = itemInformationList.iterator();
			while (ii.hasNext()) {
				ItemInformation item = ii.next();
				String itemId = item.getItemId();
				Log.d("garsavex","DDEBUG itemId: " + itemId);
			}
		}
		
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode,
			PurchasedItemInformation purchasedItem) {
		Log.d("garsavex","DDEBUG onPurchaseItemFinished: transactionId: " + transactionId +", statusCode: " + statusCode );
		// Status 0 passes the purchased item's id to the success callback. The codes 9207 and 100
		// are routed to the invalid-id and cancelled callbacks. Any other code reaches
		// onPurchaseError with the number in its message, for example "Status Code: 42".
		switch (statusCode) {
		case 0:
			this.mBillingFragment.onSuccessfulGuidePurchase(purchasedItem.getItemId());
			break;
		case 9207:
			this.mBillingFragment.onInvalidInappPurchaseId();
			break;
		case 100:
			this.mBillingFragment.onPurchaseCancelled();
			break;
		default:
			this.mBillingFragment.onPurchaseError("Status Code: " + statusCode);
		}
		

	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode,
			PurchaseTicket purchaseTicket) {
		Log.d("garsavex","DDEBUG onPurchaseItemInitialized: transactionId: " + transactionId +", statusCode: " + statusCode );
		// The purchase ticket is read only on status 0.
		if (statusCode == 0) {
			String purchaseId = purchaseTicket.getPurchaseId();
			Log.d("garsavex","DDEBUG purchaseId: " + purchaseId);
		}
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemList) {
		Log.d("garsavex","DDEBUG onItemInformationListReceived: transactionId: " + transactionId +", statusCode: " + statusCode );
		if (statusCode == 0) {
			Iterator<PurchasedItemInformation> ii = purchasedItemList.iterator();
			while (ii.hasNext()) {
				PurchasedItemInformation item = ii.next();
				String itemId = item.getItemId();
				Log.d("garsavex","DDEBUG itemId: " + itemId);
			}
	}

}
}
