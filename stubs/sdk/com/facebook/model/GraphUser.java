// Stand-in for the Facebook SDK 3 (com.facebook.model): a Facebook user, built only by tests
// (see Session.setTestUser).
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphUser
{
    private final JSONObject mJson = new JSONObject();

    /** Any argument may be null; a null field is left out of the inner JSON object. */
    public GraphUser(String id, String firstName, String lastName, String email)
    {
        try
        {
            mJson.putOpt("id", id);
            mJson.putOpt("first_name", firstName);
            mJson.putOpt("last_name", lastName);
            mJson.putOpt("email", email);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getId()
    {
        return mJson.optString("id", null);
    }

    public String getFirstName()
    {
        return mJson.optString("first_name", null);
    }

    public String getLastName()
    {
        return mJson.optString("last_name", null);
    }

    public JSONObject getInnerJSONObject()
    {
        return mJson;
    }
}
