package com.garsavex.billing;

import static com.garsavex.activities.SearchTest.allGuides;
import static com.garsavex.activities.SearchTest.shown;
import static com.garsavex.activities.SearchTest.string;

import android.app.Activity;
import android.widget.ListView;

import com.garsavex.activities.fragments.SearchFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.googleplayv3.IabResult;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Google Play provider's answers that the billing stand-in never gives. */
@RunWith(RobolectricTestRunner.class)
public class GoogleProviderV3Test {

    @Test
    public void purchaseCancelledByTheUserShowsTheCancelMessage() throws Exception {
        ListView list = allGuides();
        GoogleProviderV3 provider = new GoogleProviderV3();
        provider.init((Activity) list.getContext(), (Guide) list.getAdapter().getItem(1),
                (SearchFragment) list.getOnItemClickListener());
        // Play billing's answer when the user backs out of its purchase screen: no purchase.
        provider.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        shown(string(R.string.billing_cancelled));
    }
}
