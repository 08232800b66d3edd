/*
 * SAX-parses a push-notification details reply. It takes the message, URL and type id from the
 * attributes of the push_notification element and the error code from the response element.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetPushNotificationDetailsResponse extends XMLResponse {

	public static final String ELEMENT_PUSH_NOTIFICATION = "push_notification";
	public static final String ATTR_ERROR_CODE = "err_code";
	public static final String ATTR_ERROR_STR = "err_str";
	public static final String ATTR_MESSAGE = "message";
	public static final String ATTR_URL = "url";
	public static final String ATTR_TYPE_ID = "type_id";

	private int mTypeId;
	private String mUrl;
	private String mMessage;
	/**
	 * Starts at -1, so a reply without a response element reports -1.
	 */
	private int mErrorCode = -1;

	protected GetPushNotificationDetailsResponse(Request request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName,
					String qName, Attributes atts) throws SAXException {
				if (ELEMENT_PUSH_NOTIFICATION.equals(localName)) {
					mMessage = atts.getValue(ATTR_MESSAGE);
					mUrl = atts.getValue(ATTR_URL);
					// A missing type_id leaves mTypeId at 0; a present one is parsed with 0 as the
					// fallback.
					String typeIdVal = atts.getValue(ATTR_TYPE_ID);

					if (typeIdVal != null)
						mTypeId = parseInt(typeIdVal, 0);
				}
				
				if("response".equals(localName)) {
					// Parsed with -1 as the fallback, the same as the initial value.
					mErrorCode = parseInt(atts.getValue(ATTR_ERROR_CODE), -1);
				}

			}

		};
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	/**
	 * Returns the push message from the reply, not an error text.
	 */
	@Override
	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getTypeId() {
		return mTypeId;
	}
}
