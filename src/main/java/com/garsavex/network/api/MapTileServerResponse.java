/*
 * Reads the tile server address, plus any error code and error message, from the attributes of the
 * XML reply's root response element.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MapTileServerResponse extends XMLResponse
{
    public static final String ATTR_ERROR_CODE = "err_code";
    public static final String ATTR_ERROR_STR = "err_msg";
    public static final String ATTR_SERVER = "server";

    /**
     * -1 until a response element is parsed; after that it holds the last value assigned in
     * doStartElement.
     */
    private int mErrorCode = -1;
    private String mTileServer = null;


    protected MapTileServerResponse(Request request, HttpResponse response, Exception e) 
    {
        super(request, response, e);
    }

    @Override
    protected SAXContentHandler getContentHandler() 
    {
        return new SAXContentHandler() 
        {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes a) throws SAXException
            {
                if ("response".equals(localName))
                {
                    // try to get the map servers first
                    String server = a.getValue(ATTR_SERVER);
                    // An absent or empty server attribute leaves mTileServer null.
                    if (server != null && server.length() > 0)
                    {
                        mTileServer = server;
                    }
                    // check if there was an error
                    String err_code = a.getValue(ATTR_ERROR_CODE);
                    if (err_code != null && err_code.length() > 0) 
                    {
                        setErrorCode(parseInt(err_code, 0));
                    }
                    String err_message = a.getValue(ATTR_ERROR_STR);
                    if (err_message != null && err_message.length() > 0)
                    {                        
                        // The error message text replaces the response status, so the status
                        // reports the server's message.
                        setStatus(err_message);
                    }

                    // This assignment runs after the setErrorCode call above and sets the final
                    // value. With err_code="5" the code is parseInt("5", -1); with no err_code
                    // attribute it is parseInt(null, -1), not the earlier call's value.
                    mErrorCode = parseInt(a.getValue(ATTR_ERROR_CODE), -1);
                }
            }            
        };
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int pErrorCode) {
        this.mErrorCode = pErrorCode;
    }

    public String getTileServer() {
        return mTileServer;
    }
}
