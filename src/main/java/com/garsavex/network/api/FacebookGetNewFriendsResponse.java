/*
 * Turns the JSON reply to a new-Facebook-friends request into FacebookUserInfo objects. parse
 * reads "success", then builds one entry per element of "facebook_friends", and getFriendsIds
 * hands the list to the caller.
 */
package com.garsavex.network.api;

import android.util.Log;

import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.network.Request;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Get New Friends Response handler
 */
public class FacebookGetNewFriendsResponse extends JSONResponse {

    /**
     * Stays null until parse has read "success"; after that it is a list, possibly empty.
     */
    private ArrayList<FacebookUserInfo> mFriends;

    protected FacebookGetNewFriendsResponse(Request<? extends APIResponse> request, HttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    public void parse() {
        InputStream resultStream = null;
        try {
            resultStream = getHttpResponse().getEntity().getContent();
        } catch (Exception e) {
            Log.e("garsavex", "", e);
            return;
        }

        try {
          JSONObject object =  new JSONObject(convertStreamToString(resultStream));
            mSuccess = object.getInt("success");
            // Created after "success" is read, so a reply without "success" leaves the list null
            // rather than empty.
            mFriends = new ArrayList<FacebookUserInfo>();

            JSONArray friends = object.getJSONArray("facebook_friends");
            // If any element lacks one of the four string fields, a JSONException ends the loop
            // and the list keeps only the entries built before it.
            for (int i=0; i < friends.length(); i++) {
                JSONObject jsonObject = friends.getJSONObject(i);
                String userName = jsonObject.getString("fb_username");
                String FaceBookId = jsonObject.getString("facebook");
                String garsavexUserId = jsonObject.getString("id");
                String emailAddress = jsonObject.getString("email");
              FacebookUserInfo fbInfoUser = new FacebookUserInfo(garsavexUserId,
                            FaceBookId,"", userName, emailAddress);

                fbInfoUser.setProfilePictureUrl("https://graph.facebook.com/" + FaceBookId + "/picture?type=large");
                mFriends.add(fbInfoUser);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }


    }

  /**
   * Returns the parsed user entries, not bare ids, or null when parse failed before the list was
   * created.
   */
  public   ArrayList<FacebookUserInfo>  getFriendsIds() {
        return mFriends;


    }

}
