/*
 * Builds the request for a guide's map, addressed by the guide's location id and tagged with the
 * requesting user.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;
import com.garsavex.models.userdata.UserData;

import org.apache.http.HttpResponse;

public class MapDownloadRequest extends APIRequest<MapDownloadResponse> 
{

    private static final long serialVersionUID = -2494976368178010131L;

    public MapDownloadRequest(Context context, Guide guide, UserData user)
    {
        // guide must be non-null because its language and location id are read here. The object id
        // is the location id as a decimal string.
        super(context, guide.getLanguage());
        setObjectId(String.valueOf(guide.getLocationId()));
        // A null user is sent as "anonymous"; otherwise the user's id is sent, so id 42 becomes
        // "42".
        addQueryParams("user", (user != null) ? Long.toString(user.getId()) : "anonymous");
    }

    @Override
    public MapDownloadResponse buildResponse(HttpResponse response, Exception e) {
        return new MapDownloadResponse(this, response, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_guide_map;
    }

}
