/*
 * Requests a location's image in a given format by handing all setup to ImageRequest. It only
 * selects the API method name through its resource id.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;

public class LocationImageRequest extends ImageRequest 
{


    private static final long serialVersionUID = 3332644474745069924L;

    public LocationImageRequest(Context context, int locationId, ImageFormat format)
    {
        super(context, locationId, format);
    }
    
    /**
     * Same as the three-argument form, but also passes mediaChanged through to ImageRequest.
     */
    public LocationImageRequest(Context context, int locationId, ImageFormat format, long mediaChanged)
    {
        super(context, locationId, format, mediaChanged);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_location_img;
    }


}
