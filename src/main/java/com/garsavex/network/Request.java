/*
 * Describes one outgoing HTTP call. Subclasses supply the path and turn the raw reply into a typed
 * Response. This base keeps ordered query and header lists, the host, a cancel flag, a connection
 * id and a retry count. A caller fills the lists through the add methods, then buildMethod makes a
 * GET from the subclass build. That build in turn calls build(String), which appends the encoded
 * query and picks scheme and port from useHttps.
 */
package com.garsavex.network;

import android.net.Uri;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class Request<T extends Response> implements Serializable {

	private static final long serialVersionUID = -6801974325046807791L;
	/**
	 * One instance serves every request. The static block pins it to GMT, so
	 * addIfModifiedSinceHeader writes HTTP-date text whatever the device time zone is. Locale.US
	 * keeps day and month names in English.
	 */
	public static final SimpleDateFormat HEADER_DATE_PATTERN_RFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	static {
		HEADER_DATE_PATTERN_RFC1123.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

	public static final String PROTOCOL_HTTPS = "https";
	public static final String PROTOCOL_HTTP = "http";

	public static final int PORT_HTTPS = 443;
	public static final int PORT_HTTP = 80;

	public static final int DEFAULT_CONNECTION_ID = -1;

	private List<NameValuePair> mQueryParams = new ArrayList<NameValuePair>();
	private List<NameValuePair> mHeaderParams = new ArrayList<NameValuePair>();

	private String mHost = null;
	private boolean cancelled = false;
	private int mConnectionId = DEFAULT_CONNECTION_ID;

	private int retryCount = 0;

	protected Request(String host) {
		mHost = host;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Override this to change the verb or add a body; an override must still call setHeaders, or
	 * the stored headers are not sent.
	 */
	protected HttpUriRequest buildMethod(NetworkManager networkManager) throws MalformedURLException {
		HttpUriRequest method = new HttpGet(build(networkManager));
		setHeaders(method);
		return method;
	}

	/**
	 * Copies headers in the order they were added, using addHeader, so two entries with the same
	 * name become two separate header lines.
	 */
	protected void setHeaders(HttpUriRequest request) {
		Iterator<NameValuePair> i = mHeaderParams.iterator();
		while (i.hasNext()) {
			NameValuePair nvp = i.next();
			request.addHeader(nvp.getName(), nvp.getValue());
		}
	}

	protected String build(String path) throws MalformedURLException {
		StringBuffer file = new StringBuffer(path);
		if (mQueryParams.size() > 0) {
			file.append('?');
			Iterator<NameValuePair> i = mQueryParams.iterator();
			while (i.hasNext()) {
				NameValuePair nvp = i.next();
				file.append(Uri.encode(nvp.getName()));
				file.append('=');
				file.append(Uri.encode(nvp.getValue()));
				if (i.hasNext()) {
					file.append('&');
				}
			}
		}

		return new URL(getProtocol(), mHost, getPort(), file.toString()).toString();
	}

	public abstract String build(NetworkManagerInterface networkManager) throws MalformedURLException;

	public abstract T buildResponse(HttpResponse httpResponse, Exception exception);

	public void addHeader(String name, String value) {
		mHeaderParams.add(new NameValuePair(name, value));
	}

	public void addIfModifiedSinceHeader(Date lastModified) {
		String httpDate = HEADER_DATE_PATTERN_RFC1123.format(lastModified);
		addHeader(HEADER_IF_MODIFIED_SINCE, httpDate);
	}

	public void addQueryParams(String name, String value) {
		mQueryParams.add(new NameValuePair(name, value));
	}

	public void addQueryParams(String name, Integer value) {
		mQueryParams.add(new NameValuePair(name, value.toString()));
	}

	public List<NameValuePair> getQueryParams() {
		return mQueryParams;
	}

	public void setQueryParams(List<NameValuePair> queryParams) {
		this.mQueryParams = queryParams;
	}

	public String getProtocol() {
		return useHttps() ? PROTOCOL_HTTPS : PROTOCOL_HTTP;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return useHttps() ? PORT_HTTPS : PORT_HTTP;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public int getConnectionId() {
		return mConnectionId;
	}

	protected void setConnectionId(int connectionId) {
		this.mConnectionId = connectionId;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Returns true here; both getProtocol and getPort follow it, giving https on 443 or http on
	 * 80.
	 */
	protected boolean useHttps() {
		return true;
	}
}
