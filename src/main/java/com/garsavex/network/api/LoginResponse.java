/*
 * Parses the XML login reply into a UserData object. The SAX handler creates the user on the root
 * response element from the LoginRequest's credentials and the userid attribute. It collects
 * favorite place ids from text inside fav_places elements. At document end it replaces the
 * favorites with those stored in the local database. LoginRequest also sets the user directly
 * through setUserData when it builds an offline response.
 */
package com.garsavex.network.api;

import com.garsavex.database.DatabaseManager;
import com.garsavex.database.or.ResultSet;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.userdata.UserData;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoginResponse extends XMLResponse 
{
    public static final String ELEMENT_FAV_PLACES = "fav_places";
    public static final String ATTR_USERID = "userid";
    
    private UserData mUserData = null;

    /**
     * Only a LoginRequest is accepted, which is what allows the handler to cast getRequest() back
     * to LoginRequest to read the username and password.
     */
    protected LoginResponse(LoginRequest request, HttpResponse response, Exception e)
    {
        super(request, response, e);
    }

    @Override
    protected SAXContentHandler getContentHandler() {
        return new SAXContentHandler() {
            // True only between a fav_places start tag and its end tag, so text elsewhere in the
            // document is never read as a place id.
            private boolean favoritePlaces = false;

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes a) throws SAXException
            {
                if ("response".equals(localName))
                {
                    // userdata
                    mUserData = new UserData();
                    mUserData.setName(((LoginRequest)LoginResponse.this.getRequest()).getUsername());
                    mUserData.setPassword(((LoginRequest)LoginResponse.this.getRequest()).getPassword());
                    mUserData.setId(parseInt(a.getValue(ATTR_USERID), 0));
                } else if (ELEMENT_FAV_PLACES.equals(localName))
                { 
                    favoritePlaces = true;
                }
            }

            @Override
            public void endElement(String uri, String localName, String name)
                    throws SAXException 
            {
                if (ELEMENT_FAV_PLACES.equals(localName)) 
                {
                    favoritePlaces = false;
                }
            }

            @Override
            public void characters(char ch[], int start, int length)
                    throws SAXException 
            {
                // Text inside fav_places is parsed with 0 as parseInt's second argument, and only
                // ids above 0 are added. So "17" adds place 17, while text that parses to 0 or
                // below is skipped.
                if (favoritePlaces) 
                {
                    String value = String.copyValueOf(ch, start, length);
                    if (value != null && value.length() > 0) 
                    {
                        final int id = parseInt(value, 0);
                        if (id > 0) 
                        {
                            mUserData.addFavoritePlace(id);
                        }
                    }
                }
            }

            @Override
            public void endDocument() throws SAXException 
            {
                // load the favorite places from the local DB into the user data
                try {
                    // Runs after all elements, so the database favorites set here are the final
                    // list. Any exception, including a null mUserData when no response element
                    // appeared, is rethrown as a SAXException.
                    DatabaseManager dbManager = 
                            DatabaseManager
                                .connectedInstance(((APIRequest<?>)LoginResponse.this.getRequest()).getContext(), null);
                    ResultSet<FavoritePlacesChapter> favs = dbManager.getResultSet(FavoritePlacesChapter.class);
                    mUserData.setFavoritePlaces(favs);
                } catch (Exception e)
                {
                    throw new SAXException(e);
                }
            }
        };
    }
    
    public UserData getUserData() 
    {
        return mUserData;
    }

    /**
     * Used by LoginRequest.getFakeResponse, which passes null for an offline login that is not
     * valid.
     */
    protected void setUserData(UserData pUserData) 
    {
        this.mUserData = pUserData;
    }
}
