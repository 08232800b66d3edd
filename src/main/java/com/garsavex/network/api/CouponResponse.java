/*
 * Parses coupon replies from the attributes of the response element. It reads the user message,
 * the button text and URL, the error string as status, and a numeric error code.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CouponResponse extends XMLResponse {

	public static final String ATTR_ERROR_CODE = "err_code";
	public static final String ATTR_ERROR_STR = "err_str";
	public static final String ATTR_USER_MESSAGE = "user_message";
	public static final String ATTR_BUTTON_TEXT = "button_text";
	public static final String ATTR_BUTTON_URL = "button_url";

	public static final int ERROR_CODE_NO_COUPON = 1;

	public static final String STATUS_NO_COUPON = "no coupon found";

	/**
	 * Stays -1 until a response element is parsed or setErrorCode is called; the fake offline
	 * reply sets it to ERROR_CODE_NO_COUPON, which is 1.
	 */
	private int mErrorCode = -1;
	private String mButtonText = null;
	private String mButtonUrl = null;

	protected CouponResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// Each string attribute is applied only when present and non-empty, so earlier
				// values, such as a status set before parsing, survive a missing attribute.
				// mErrorCode, by contrast, is assigned on every response element, from err_code
				// through parseInt with -1 as its second argument.
				if ("response".equals(localName)) {
					String userMessage = atts.getValue(ATTR_USER_MESSAGE);
					if (userMessage != null && userMessage.length() > 0) {
						setMessage(userMessage);
					}

					String buttonText = atts.getValue(ATTR_BUTTON_TEXT);
					if (buttonText != null && buttonText.length() > 0) {
						mButtonText = buttonText;
					}

					String buttonUrl = atts.getValue(ATTR_BUTTON_URL);
					if (buttonUrl != null && buttonUrl.length() > 0) {
						mButtonUrl = buttonUrl;
					}

					String status = atts.getValue(ATTR_ERROR_STR);
					if (status != null && status.length() > 0) {
						setStatus(status);
					}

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

	public String getButtonText() {
		return mButtonText;
	}

	public String getButtonUrl() {
		return mButtonUrl;
	}
}
