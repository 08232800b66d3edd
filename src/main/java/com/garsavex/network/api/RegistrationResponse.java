/*
 * Reads the login code from the reply to a sign-up. Only the "response" element is examined, and
 * its login_code attribute is parsed with -1 as the fallback.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RegistrationResponse extends XMLResponse {
	
	public final static String ATTR_LOGIN_CODE = "login_code";
	
	/**
	 * Stays 0 when no "response" element is seen. It is overwritten, possibly with -1, when one is
	 * seen.
	 */
	private int mLoginCode;
	
	protected RegistrationResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(final String uri, final String localName, final String qName, final Attributes atts)
					throws SAXException {
				if ("response".equals(localName)) {
					mLoginCode = parseInt(atts.getValue(ATTR_LOGIN_CODE), -1);
				}
			}
		};
	}

	public int getLoginCode() {
		return mLoginCode;
	}
}
