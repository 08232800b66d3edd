/*
 * Holds the reply to the device registration call; its SAX handler's doStartElement does nothing,
 * so this class extracts no fields of its own from the body.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RegisterDeviceResponse extends XMLResponse {

	public RegisterDeviceResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(final String uri, final String localName, final String qName, final Attributes atts)
					throws SAXException {
			}
		};
	}

}
