/*
 * Shows the data management view for a guide through a DataManagementController placed inside
 * data_management_container. A guide that is neither PREVIEW nor BASIC_FREE gets its controller at
 * once. Otherwise the guide's in-app product id is requested first, and the controller is built in
 * onInAppInformationRetrieved, with a price when one comes back. refreshAfterPurchase forwards to
 * whichever controller was created on these two paths.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;

import java.util.ArrayList;

public class DataManagementFragment extends AbstractGuideBillingFragment {
	public static final String INTENT_KEY_GUIDE = "DataMgmt_Guide";
	public static final String INTENT_KEY_GUIDENAME = "DataMgmt_GuideName";
	
	private DataManagementController dataManagementController;
	private AbstractGuideBillingFragment mGuideBillingFragment = null;
	
	private String mGuideName;	
	private LinearLayout mViewContainer = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mGuideBillingFragment = this;
		
		mItemToPurchase = (Guide) getArguments().getSerializable(INTENT_KEY_GUIDE);
		// The name is read with getSerializable and cast to String; when it is empty, the guide's
		// own name is used instead.
		mGuideName = (String) getArguments().getSerializable(INTENT_KEY_GUIDENAME);
		if (StringUtils.isEmptyString(mGuideName)) {
			mGuideName = ((Guide)mItemToPurchase).getName();
		}
		
		setMainContentView(R.layout.data_management_layout_container);
		mViewContainer = (LinearLayout)findViewById(R.id.data_management_container);
		
		// Only guides past the PREVIEW and BASIC_FREE states get the view straight away, with no
		// price lookup.
		if ((((Guide)mItemToPurchase).getPurchaseState() != GuidePurchaseState.PurchaseState.PREVIEW) && (((Guide)mItemToPurchase).getPurchaseState() != GuidePurchaseState.PurchaseState.BASIC_FREE)) {
			dataManagementController = new DataManagementController(this, mContentView, getDatabaseManager(), (Guide)mItemToPurchase, mGuideName, getLanguage(), false);
			mViewContainer.addView(dataManagementController.getView());
		} else {
			// No controller exists yet on this path, so dataManagementController stays null until
			// the purchase information callback arrives.
			ArrayList<String> SKUList = new ArrayList<String>();
			SKUList.add(mItemToPurchase.getInAppProductId());
			updateInAppPurchaseInformation(SKUList);
		}
		
		hideDayPlannerButton(true);
		
		return mContentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), (Guide)mItemToPurchase, null);
	}

	@Override
	public void refreshAfterPurchase(int message) {
		dataManagementController.refreshAfterPurchase(message);
	}
	
	@Override
	public boolean onBackPressed() {
		Log.e("garsavex","DDEBUG back pressed");
		return false;
	}
	
	// passes the retrieved price, if any, on to the controller
	@Override
	public void onInAppInformationRetrieved(
			ArrayList<InAppPurchaseInformation> inAppInfoList) {
		// A null or empty result still builds the controller, just without a price, the same way
		// as the purchased path.
		if ((inAppInfoList==null)||(inAppInfoList.isEmpty())) {
			dataManagementController = new DataManagementController(this, mContentView, getDatabaseManager(), (Guide)mItemToPurchase, mGuideName, getLanguage(), false);
		}
		else {
			// Only one SKU was requested, so only the first entry's price is used.
			dataManagementController = new DataManagementController(this, mContentView, getDatabaseManager(), (Guide)mItemToPurchase, mGuideName, getLanguage(), false, inAppInfoList.get(0).getPrice());
		}
		
		mViewContainer.addView(dataManagementController.getView());
		
		// The waiting dialog is dismissed through runOnUiThread only after the controller's view
		// has been added.
		runOnUiThread(new Runnable(){
			public void run() {
				dismissWaitingDialog();
			}
		});
	}

}
