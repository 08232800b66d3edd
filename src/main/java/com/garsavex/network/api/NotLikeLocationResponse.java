/*
 * Response type for the unlike-location call. Its SAX handler does nothing on any start element,
 * so this class parses no fields of its own.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NotLikeLocationResponse extends XMLResponse 
{

    public NotLikeLocationResponse(Request pRequest, HttpResponse response, Exception e) 
    {
        super(pRequest, response, e);
    }


    @Override
    protected SAXContentHandler getContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes a) throws SAXException
            {
            }
        };
    }

}
