/*
 * Reads the new review's id from the id attribute of a comment element in the XML reply. mReviewId
 * stays 0 when no comment element arrives, and a later comment element overwrites an earlier one.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddReviewResponse extends XMLResponse {

	public static final String ELEMENT_COMMENT = "comment";
	public static final String REVIEW_ID = "id";
	private int mReviewId = 0;

	protected AddReviewResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String tag, String qName, Attributes attributes) throws SAXException {
				if (ELEMENT_COMMENT.equals(tag)) {
					mReviewId = parseInt(attributes.getValue(REVIEW_ID), 0);
				}
			}

		};
	}

	public int getReviewId() {
		return mReviewId;
	}
}
