/*
 * Reads the server configuration reply. It takes guide_version from the "config" element and
 * err_code from the "response" element. Both are parsed as integers, with fallbacks 0 and -1. Both
 * values stay at their initial values when their element is absent.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServerConfigResponse extends XMLResponse {

	public final static String ELEMENT_CONFIG = "config";
	public final static String ATTR_GUIDE_VERSION = "guide_version";
	public final static String ATTR_ERROR_CODE = "err_code";
	public final static String ATTR_ERROR_STR = "err_str";

	/**
	 * -1 remains when no "response" element is parsed. The offline fake response sets it to 1
	 * through the setter.
	 */
	private int mErrorCode = -1;
	private int mGuideVersion = 0;

	protected ServerConfigResponse(Request request, HttpResponse httpResponse,
			Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(final String uri, final String localName, final String qName, final Attributes atts)
					throws SAXException {
				if (ELEMENT_CONFIG.equals(localName)) {
					String displayNamesVersion = atts.getValue(ATTR_GUIDE_VERSION);
					// Example: guide_version="14" gives 14. Without the attribute, the previous
					// value, initially 0, is kept.
					if (displayNamesVersion != null) {
						mGuideVersion = parseInt(displayNamesVersion, 0);
					}

				}

				// the error code is an attribute of <response>, not of <config />
				if ("response".equals(localName)) {
					mErrorCode = parseInt(atts.getValue(ATTR_ERROR_CODE), -1);
				}
			}
		};
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Used by ServerConfigRequest.getFakeResponse to fill in the offline result.
	 */
	public void setErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}

	public int getGuideVersion() {
		return mGuideVersion;
	}
}
