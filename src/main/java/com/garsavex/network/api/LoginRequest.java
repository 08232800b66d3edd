/*
 * Builds the login API call and, when the server cannot be reached, a locally assembled login
 * response. The constructor keeps the credentials for later use by LoginResponse and sends them,
 * together with no_cache=1 and fav_places=1, as query parameters. getFakeResponse depends on the
 * offline-valid flag given at construction: it either builds user data from the local favorites
 * table or returns an expired response with no user.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.Language;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.offline.OfflineFakeResponse;

import org.apache.http.HttpResponse;

public class LoginRequest extends 
    APIRequest<LoginResponse> 
    implements
    OfflineFakeResponse<LoginResponse, LoginRequest>
{

    private static final long serialVersionUID = 2466836868165516415L;
    
    
    private String mUsername = null;
    private String mPassword = null;
    /**
     * Copied from the secretValid constructor argument; it decides which branch getFakeResponse
     * takes.
     */
    private boolean mOfflineValid = false;

    public LoginRequest(Context context, Language language, String username, String password, boolean secretValid)
    {
        super(context, language);
        mUsername = username;
        mPassword = password;
        mOfflineValid = secretValid;
        addQueryParams("password", password);
        addQueryParams("username", username);
        addQueryParams("no_cache", "1");
        addQueryParams("fav_places", "1");
    }
    
    @Override
    public LoginResponse buildResponse(HttpResponse response, Exception e) 
    {
        return new LoginResponse(this, response, e);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_login;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Changes only the stored field read by getPassword and LoginResponse. The password query
     * parameter added in the constructor keeps the string it was given.
     */
    public void setPassword(String password)
    {
        mPassword = password;
    }

    @Override
    public LoginResponse getFakeResponse(LoginRequest request) {
        LoginResponse loginResp = new LoginResponse(request, null, null);
        loginResp.setMessage(request.getContext().getString(R.string.offline_request_msg_login));
        if (mOfflineValid)
        {
            loginResp.setStatus("OK");
            UserData userData = new UserData();
            try {
                // A database failure is only logged. The fake user is still returned, just without
                // favorites, with a fixed id of 1 and the request's username and password.
                ResultSet<FavoritePlacesChapter> favs = DatabaseManager.connectedInstance(
                        request.getContext(), null).getResultSet(FavoritePlacesChapter.class);
                userData.setFavoritePlaces(favs);
            } catch (DatabaseManagerException e) 
            {
                Log.e("garsavex", "Could not build fake login response ", e);
            }
            userData.setName(request.getUsername());
            userData.setPassword(request.getPassword());
            userData.setId(1);
            loginResp.setUserData(userData);
        } else 
        {
            // Without offline validity the response is marked expired and carries no user data,
            // though the login message set above remains.
            loginResp.setExpired(true);
            loginResp.setUserData(null);
        }
        
        return loginResp;
    }

}
