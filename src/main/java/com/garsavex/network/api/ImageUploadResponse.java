/*
 * Parses the XML reply to an image upload and keeps the upload id read from the fileupload
 * attribute of the root response element.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ImageUploadResponse extends XMLResponse 
{

    private static final String ATTRIBUTE_FILEUPLOAD_ID = "fileupload";
    /**
     * Stays 0 until a response element is parsed; 0 is also passed as parseInt's second argument
     * when that element is read.
     */
    private int mFileUploadId = 0;

    public ImageUploadResponse(Request<? extends APIResponse> req, HttpResponse response, Exception e) 
    {
        super(req, response, e);
    }

    @Override
    protected SAXContentHandler getContentHandler() 
    {
        return new SAXContentHandler() {
           @Override
           protected void doStartElement(String uri, String localName, String qName, Attributes a) throws SAXException {
               if ("response".equals(localName))
               {
                   mFileUploadId = ImageUploadResponse.this.parseInt(a.getValue(ATTRIBUTE_FILEUPLOAD_ID), 0);
               }
           }                   
       };
    }

    public int getFileUploadId()
    {
        return mFileUploadId;
    }

}
