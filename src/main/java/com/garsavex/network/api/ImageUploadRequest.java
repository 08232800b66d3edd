/*
 * Builds the API request that uploads a JPEG file for a location, and supplies the response
 * returned when the upload cannot be sent right away. The constructor sets fixed query parameters
 * and the content type on top of FileUploadRequest. buildResponse wraps the HTTP result in an
 * ImageUploadResponse. getFakeResponse chooses its message by whether DataController currently
 * holds user data.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.offline.OfflineFakeResponse;
import com.garsavex.network.offline.OfflineSerializable;

import java.io.File;

import org.apache.http.HttpResponse;

public class ImageUploadRequest extends 
    FileUploadRequest<ImageUploadResponse> 
    implements 
    OfflineFakeResponse<ImageUploadResponse, ImageUploadRequest>,
    OfflineSerializable<ImageUploadResponse, ImageUploadRequest>
{

    private static final long serialVersionUID = 8178529734044565224L;

    public ImageUploadRequest(Context context, Language lang, File file, int location)
    {
        super(context, lang, file);
        // Every upload carries caller=flash and the location as a decimal string, so location 42
        // is sent as "42".
        addQueryParams("caller", "flash");
        addQueryParams("location", Integer.toString(location));
        setContentType("image/jpeg");
    }


    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_upload_photo;
    }


    @Override
    public ImageUploadResponse buildResponse(HttpResponse response, Exception e) 
    {
        return new ImageUploadResponse(this, response, e);
    }


    @Override
    public ImageUploadResponse getFakeResponse(ImageUploadRequest request) {
        // The offline response is built around this instance with no HTTP response or exception.
        // Only the logged-in branch sets status OK, and both branches clear the expired flag.
        ImageUploadResponse resp = new ImageUploadResponse(this, null, null);
        if (DataController.getInstance().hasUserData()) {
            resp.setMessage(request.getContext().getString(
                            R.string.offline_request_msg_add_photo));
            resp.setStatus("OK");
        } else {
            resp.setMessage(request.getContext().getString(
                        R.string.offline_request_msg_add_photo_logged_out));
        }
        resp.setExpired(false);
        return resp;
    }


    @Override
    public int getSerializationFlags() {
        // Returns the constant 16, the same value the other offline-serializable requests in this
        // package return.
        return 16;
    }
}
