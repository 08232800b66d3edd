/*
 * Requests the chapter icon list for one guide and can be stored for offline sending.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineSerializable;

import org.apache.http.HttpResponse;

public class MobileChapterIconsRequest extends APIRequest<MobileChapterIconsResponse> implements OfflineSerializable<MobileChapterIconsResponse, MobileChapterIconsRequest> {

	private static final long serialVersionUID = 7551127515243398044L;
	
    public MobileChapterIconsRequest(Context context, Language pLanguage, int pGuideId) {
        super(context, pLanguage);
        // The guide id is passed as an Integer object, while the other requests here convert ids
        // to strings first.
        addQueryParams("guide_id", Integer.valueOf(pGuideId));
    }

    @Override
    public MobileChapterIconsResponse buildResponse(HttpResponse response, Exception e) {
        return new MobileChapterIconsResponse(this, response, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_mobile_chapter_icons;
    }

    @Override
    public MobileChapterIconsResponse getFakeResponse(MobileChapterIconsRequest request) { 
        // The offline response carries no HTTP reply, and its icon list stays empty because
        // nothing is parsed.
        MobileChapterIconsResponse resp = new MobileChapterIconsResponse(request, null, null);
        return resp;
    }
    
    @Override
    public int getSerializationFlags() {
        // Returns the constant 16, as the other offline-serializable requests in this package do.
        return 16;
    }



}
