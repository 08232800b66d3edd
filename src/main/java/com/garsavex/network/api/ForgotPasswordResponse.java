/*
 * XML reply to a forgot-password request. Its handler records nothing from any element, so the
 * response adds no fields of its own.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ForgotPasswordResponse extends XMLResponse {

	protected ForgotPasswordResponse(Request<? extends APIResponse> request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {

			// Deliberately empty: every start element is accepted and ignored.
			@Override
			protected void doStartElement(String uri, String localName,
					String qName, Attributes atts) throws SAXException {
			}

		};
	}

}
