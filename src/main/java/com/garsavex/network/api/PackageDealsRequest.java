/*
 * Requests package deals, identifying the device by a hashed id and optionally filtering by a
 * search query.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class PackageDealsRequest extends
    APIRequest<PackageDealsResponse> 
{

    private static final long serialVersionUID = 1168674627008360051L;

    public PackageDealsRequest(Context context, Language pLanguage, String query)
    {
        super(context, pLanguage);
        // The device id hash comes from DataController's device info for this context and is sent
        // on every call.
        addQueryParams("ua_hash", DataController.getInstance().getDeviceInfo(context).getDeviceIdHash());
        // A null or empty query is left out entirely rather than sent as an empty parameter.
        if (query != null && query.length() > 0)
        {
            addQueryParams("query", query);
        }
    }

    @Override
    public PackageDealsResponse buildResponse(HttpResponse response, Exception e) 
    {
        return new PackageDealsResponse(this, response, e);
    }


    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_package_deals;
    }
}
