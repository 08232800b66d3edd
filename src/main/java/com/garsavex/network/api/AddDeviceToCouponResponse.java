/*
 * Parses the XML reply by copying the message attribute of each response element into the response
 * message; when the attribute is absent, SAX returns null and that null is passed on.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddDeviceToCouponResponse extends XMLResponse {

	protected AddDeviceToCouponResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				if ("response".equals(localName)) {
					setMessage(atts.getValue("message"));
				}
			}

		};
	}
}
