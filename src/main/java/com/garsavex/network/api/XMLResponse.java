/*
 * Parses an HTTP response body as XML with SAX and stores the outcome on the response object.
 * parse() builds a reader from one namespace-aware factory, turns off external entities where the
 * parser supports them, and hands events to the handler that the subclass returns from
 * getContentHandler(). That handler's final startElement stops parsing when the request is
 * cancelled, reads status, message and expired from the "response" element, and then calls
 * doStartElement. Any failure is logged and recorded through setException instead of being thrown
 * to the caller.
 */
package com.garsavex.network.api;

import android.util.Log;

import com.garsavex.network.Request;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class XMLResponse extends APIResponse {
	public static final String ELEMENT_RESPONSE = "response";
	public static final String ATTR_MESSAGE = "message";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_EXPIRED = "expired";
	public static final String STATUS_OK = "OK";

	/**
	 * One factory is shared by every instance, and each parse() call asks it for a new parser.
	 */
	private static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	static {
		// The handlers compare localName, which only a namespace-aware parser fills in.
		saxParserFactory.setNamespaceAware(true);
	}

	private String mStatus = null;
	private String mMessage = null;
	private boolean mExpired = false;

	protected XMLResponse(Request<? extends APIResponse> request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	/**
	 * A missing attribute gives null, which fails to parse and returns the default, so "expired"
	 * absent means 0, "2" means 2 and "abc" means 0.
	 */
	protected int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			if (Log.isLoggable("garsavex", Log.DEBUG)) { //$NON-NLS-1$
				Log.d("garsavex", "parsing of " + value + " as int failed: ", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return defaultValue;
		}
	}

	protected float parseFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			if (Log.isLoggable("garsavex", Log.DEBUG)) { //$NON-NLS-1$
				Log.d("garsavex", "parsing of " + value + " as float failed: ", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return defaultValue;
		}
	}

	protected double parseDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			if (Log.isLoggable("garsavex", Log.DEBUG)) { //$NON-NLS-1$
				Log.d("garsavex", "parsing of " + value + " as double failed: ", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return defaultValue;
		}
	}

	@Override
	public void parse() {
		// A response that carries no HTTP response, for example one built only from an exception,
		// is left unparsed and no exception is set.
		if (getHttpResponse() != null) {
			try {
				HttpEntity entity = getHttpResponse().getEntity();

				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xr = saxParser.getXMLReader();
				try {
					// These features stop the reader from fetching external entities referenced in
					// the body, and a parser that rejects them still parses.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				} catch (SAXException e) {
					// the parser does not support these features
				}
				xr.setErrorHandler(new ParseErrorHandler());
				// The subclass handler is asked for a new instance on each parse, so its fields
				// fill only during this call.
				xr.setContentHandler(getContentHandler());

				xr.parse(new InputSource(entity.getContent()));
			} catch (Exception e) {
				// This also catches the SAXException thrown when a request is cancelled mid-parse,
				// so a cancellation ends up recorded as the response exception.
				Log.e("garsavex", "XML Request failed:", e); //$NON-NLS-1$ //$NON-NLS-2$
				setException(e);
			}
		}
	}

	/**
	 * Logs at most the first 4096 bytes, taken from a single read call, and closes the entity
	 * stream it reads.
	 */
	@SuppressWarnings("unused")
	private void writeResponseToLog() {
		try {
			InputStream in = getHttpResponse().getEntity().getContent();
			int len = 4096;
			byte[] buf = new byte[len];
			int numBytes = in.read(buf);
			in.close();
			String entityContents = new String(buf, 0, numBytes);
			Log.e("garsavex", "Response: " + entityContents); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Errors and fatal errors are recorded without being rethrown, while warnings are only logged.
	 */
	private class ParseErrorHandler implements ErrorHandler {

		@Override
		public void error(SAXParseException exception) throws SAXException {
			Log.e("garsavex", "", exception); //$NON-NLS-1$ //$NON-NLS-2$
			setException(exception);
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			Log.e("garsavex", "", exception); //$NON-NLS-1$ //$NON-NLS-2$
			setException(exception);
		}

		@Override
		public void warning(SAXParseException exception) throws SAXException {
			Log.w("garsavex", "", exception); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A missing status attribute leaves mStatus null, which counts as not OK; the comparison is
	 * case-sensitive.
	 */
	public boolean isStatusOK() {
		return STATUS_OK.equals(mStatus);
	}

	protected abstract SAXContentHandler getContentHandler();

	/**
	 * Every ContentHandler callback except startElement does nothing here, so subclasses override
	 * only the events they need and can call super freely.
	 */
	protected abstract class SAXContentHandler implements ContentHandler {

		@Override
		public final void startElement(String uri, String localName,
				String qName, Attributes atts) throws SAXException {

			// check if the request was cancelled before proceeding with the parsing
			if (getRequest().isCancelled()) {
				throw new SAXException("The parsing was aborted"); //$NON-NLS-1$
			}

			// Status, message and expired are read from any "response" element; with several of
			// them, the last one read wins.
			if (ELEMENT_RESPONSE.equals(localName)) {
				setMessage(atts.getValue(ATTR_MESSAGE));
				setStatus(atts.getValue(ATTR_STATUS));
				// Only a value above zero counts as expired, so "1" is true and "0", "-1" or a
				// missing value is false.
				setExpired(parseInt(atts.getValue(ATTR_EXPIRED), 0) > 0);
			}
			// Subclasses see every element start, including "response", after the base fields have
			// been set.
			doStartElement(uri, localName, qName, atts);
		}

		protected void doStartElement(String uri, String localName,
				String qName, Attributes atts) throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
		}
	}

	protected void setStatus(String status) {
		this.mStatus = status;
	}

	protected void setMessage(String message) {
		this.mMessage = message;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isExpired() {
		return mExpired;
	}

	public void setExpired(boolean mExpired) {
		this.mExpired = mExpired;
	}
}
