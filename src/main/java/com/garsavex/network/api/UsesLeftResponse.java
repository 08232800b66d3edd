/*
 * Collects the text of every "list" element in an XML API response into a list of strings, in
 * document order. The content handler's start, character and end callbacks share three fields: a
 * flag, a text buffer and the result list. Status, message and expiry handling, and the
 * cancellation check, come from the XMLResponse base handler.
 */
package com.garsavex.network.api;

import com.garsavex.helpers.StringUtils;
import com.garsavex.network.Request;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UsesLeftResponse extends XMLResponse {

	public static final String ELEMENT_USES_LEFT = "list";

	/**
	 * Filled during parsing; callers should read it only after parse() has run.
	 */
	private ArrayList<String> mUsesLeftStrings = new ArrayList<String>();
	/**
	 * Set when a "list" element starts and cleared once its non-empty trimmed text has been
	 * stored.
	 */
	private boolean mIsUsesLeftElement;
	/**
	 * A new buffer is created at each "list" start, so text from an earlier element never leaks
	 * into the next one.
	 */
	private StringBuilder mUsesLeftStringBuilder;

	protected UsesLeftResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	public ArrayList<String> getUsesLeft() {
		return mUsesLeftStrings;
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts)
					throws SAXException {
				if (ELEMENT_USES_LEFT.equals(localName)) {
					mIsUsesLeftElement = true;
					mUsesLeftStringBuilder = new StringBuilder();
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if (mIsUsesLeftElement) {
					mUsesLeftStringBuilder.append(ch, start, length);
				}
				super.characters(ch, start, length);
			};

			@Override
			public void endElement(String uri, String localName, String name)
					throws SAXException {
				// Any end tag can close the capture, so text is stored at the first end tag where
				// the trimmed buffer is non-empty; whitespace-only text keeps the flag set.
				String usesLeftString = mUsesLeftStringBuilder != null ? mUsesLeftStringBuilder.toString().trim() : ""; //$NON-NLS-1$
				if (!StringUtils.isEmptyString(usesLeftString) && mIsUsesLeftElement) {
					mUsesLeftStrings.add(usesLeftString);
					mIsUsesLeftElement = false;
				}

				super.endElement(uri, localName, name);
			};
		};
	}
}
