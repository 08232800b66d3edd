/*
 * Reports a store purchase error for a product to the API and expects an EmptyResponse back.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

import org.apache.http.HttpResponse;

public class MarketErrorReportRequest extends 
    APIRequest<EmptyResponse> 
{

    private static final long serialVersionUID = -3686991716365463663L;


    /**
     * Constant names are sent verbatim as the error value, so timeout_in_app_notify goes out as
     * that exact text.
     */
    public enum MarketError 
    {
        timeout_in_app_notify,        
        
    }
    
    public MarketErrorReportRequest(Context context, MarketError error, String product)
    {
        // Uses the context-only APIRequest constructor, so no Language is supplied.
        super(context);
        addQueryParams("error", error.toString());
        addQueryParams("productId", product);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_market_error_report;
    }

    @Override
    public EmptyResponse buildResponse(HttpResponse response, Exception e)
    {
        return new EmptyResponse(this, response, e);
    }
}
