/*
 * Hosts a purchase web page and returns the user's choice to the calling activity as its result.
 * The page calls confirmPurchase or cancelPurchase on the JavaScript objects named confirmButton
 * and cancelButton. Each call, like the back key, sets result code 2 or 3 together with the
 * PurchasableItem taken from the fragment arguments, then closes the fragment. The web cache is
 * cleared after every page load.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.billing.PurchasableItem;

/**
 * WebView fragment class that visualize the external purchase page
 * 
 */

public class PurchaseWebViewFragment extends WebViewFragment {

	public static final String PRUCHASABLE_ITEM_KEY = "purchasable_item_key";

	public static final String PURCHASE_PARAMETER_PRODUCT_ID = "product_id";

	public static final String PURCHASE_PARAMETER_PRICE = "price";

	public static final String PURCHASE_PARAMETER_COVER = "cover";

	public static final String PURCHASE_PARAMETER_PLATFORM = "platform";

	public static final String PURCHASE_PARAMETER_TITLE = "title";

	public static final int WEB_PURCHASE_CONFIRMED_INTENT = 2;

	public static final int WEB_PURCHASE_CANCELED_INTENT = 3;

	private Intent mReturnIntent;

	private PurchasableItem mPurchasableItem;

	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			mWebView.clearCache(true);
			super.onPageFinished(view, url);
		}

	}

	private void returnToBilling(int RETURN_INTENT) {
		mReturnIntent = new Intent();
		// The item goes back in the result so the caller knows which purchase was decided.
		mReturnIntent.putExtra(PRUCHASABLE_ITEM_KEY, mPurchasableItem);
		getActivity().setResult(RETURN_INTENT, mReturnIntent);
		finish();
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void confirmPurchase() {
				returnToBilling(WEB_PURCHASE_CONFIRMED_INTENT);
			}
		}, "confirmButton");
		mWebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void cancelPurchase() {
				returnToBilling(WEB_PURCHASE_CANCELED_INTENT);
			}

		}, "cancelButton");

		// Read from the arguments, so the fragment must be created with a PurchasableItem under
		// PRUCHASABLE_ITEM_KEY.
		mPurchasableItem =
			(PurchasableItem) getArguments().getSerializable(PurchaseWebViewFragment.PRUCHASABLE_ITEM_KEY);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onBackPressed() {
		// Back counts as a cancel; the result is set before the superclass handles the key.
		returnToBilling(WEB_PURCHASE_CANCELED_INTENT);
		return super.onBackPressed();
	}

}
