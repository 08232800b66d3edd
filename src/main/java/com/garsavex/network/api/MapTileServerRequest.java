/*
 * Asks the API which map tile server to use, with no parameters beyond those APIRequest adds, and
 * parses the reply into a MapTileServerResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class MapTileServerRequest extends APIRequest<MapTileServerResponse> 
{

    private static final long serialVersionUID = 8744541259092091580L;

    public MapTileServerRequest(Context context, Language pLanguage) {
        super(context, pLanguage);
    }

    @Override
    public MapTileServerResponse buildResponse(HttpResponse response, Exception e) 
    {
        return new MapTileServerResponse(this, response, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tile_server;
    }


    /**
     * Overridden to return false, so this call is not made over HTTPS.
     */
    @Override
    protected boolean useHttps() 
    {
        return false;
    }

}
