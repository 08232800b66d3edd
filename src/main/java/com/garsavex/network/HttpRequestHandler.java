/*
 * Runs requests over one shared Apache HTTP client and reports progress to an optional listener.
 * The constructor builds the client once. It sets a user agent from the app version, billing
 * method and package string, timeouts scaled down by the network manager's divider, redirect rules
 * and a thread-safe pooled connection manager for http and https. Every request runs with the same
 * context, whose cookie store keeps session cookies between calls until clearSession empties it.
 * The request builds its own method and response, so execute only orders the listener calls and
 * cancellation checks around the network round trip.
 */
package com.garsavex.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.BillingFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestHandler implements RequestHandler {
	
	// Maximum number of redirects the HTTP client may follow
	private static final int MAXIMUM_REDIRECTS = 15;
	private static final String USER_AGENT_POSTFIX = " Android";
	private static final int SOCKET_BUFFER_SIZE = 8192;
	
	private final HttpClient mHttpClient;
	private final HttpContext mHttpContext;
	private final CookieStore mCookieStore;
	private final NetworkManager mNetworkManager;
	
	public HttpRequestHandler(Context context, NetworkManager pNetworkManager) {
		mNetworkManager = pNetworkManager;
		final HttpParams httpParams = new BasicHttpParams();
		
		String version = "N/A".replace("/", "");
		String versionCode = "N/A".replace("/", "");
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = String.valueOf(pkgInfo.versionCode);
			version = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(NetworkManagerInterface.LOG_TAG, "could not determine app version", e);
		}
		// A version name "2.1" with version code 15 gives "2.1/15 Android". The billing method
		// follows when one is set, and then the package string.
		String userAgentString = version + "/" + versionCode + USER_AGENT_POSTFIX; 
		if (BillingFactory.getBillingMethod() != null) {
			userAgentString += " " + BillingFactory.getBillingMethod().toString();
		}
		userAgentString += " " + context.getString(R.string.java_package);

		HttpProtocolParams.setUserAgent(httpParams, userAgentString);

		mCookieStore = new BasicCookieStore();
		mHttpContext = new BasicHttpContext();
		// Binding the cookie store to the shared context is what keeps cookies across execute
		// calls.
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		
		// Pooled connections are reused without first checking whether they have gone stale.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		// Resource values are treated as seconds and divided by the manager's divider before
		// conversion to milliseconds. A value of 30 with divider 2 gives 15, then 15000 ms.
		// Integer division truncates, and a divider of 0 throws ArithmeticException here.
		int conTimeout = context.getResources().getInteger(R.integer.network_connection_timeout ) / pNetworkManager.getTimeoutDivider();
		int soTimeout = context.getResources().getInteger(R.integer.network_socket_timeout) / pNetworkManager.getTimeoutDivider();
		Log.e(NetworkManagerInterface.LOG_TAG, "DDEBUG timeout: " + conTimeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, conTimeout * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, SOCKET_BUFFER_SIZE);
		HttpClientParams.setRedirecting(httpParams, true); 
		
		// Redirects are followed automatically for up to 15 hops, and a chain may revisit a URL it
		// has already visited.
		httpParams.setIntParameter(ClientPNames.MAX_REDIRECTS, MAXIMUM_REDIRECTS);
		httpParams.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		
		// Maximum wait in milliseconds for a free connection from the pool; it is separate from
		// the connect and socket timeouts.
		ConnManagerParams.setTimeout(httpParams, 3000);
		// Allows up to 50 concurrent connections to any single route.
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {
			public int getMaxForRoute(HttpRoute route) {
				return 50;
			}
		});
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		mHttpClient = new DefaultHttpClient(manager, httpParams);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int flags) {
		HttpResponse hpr = null;
		Exception execption = null;
		T response = null;
		
		// Counted on every call, including calls that end cancelled.
		request.setRetryCount(request.getRetryCount()+1);
		
		if (listener != null) listener.onStart(request);
		
		// Cancellation is checked before sending and again afterwards. A request cancelled during
		// the round trip still reports onCancel and returns null instead of a response.
		if (request.isCancelled()){
			if (listener != null) listener.onCancel(request);
		} else {
			String url = null;
			
			try {
				HttpUriRequest method = request.buildMethod(mNetworkManager);
				url = method.getURI().toString();
				Log.d(NetworkManagerInterface.LOG_TAG, "sending request to : " + url);
				hpr = mHttpClient.execute(method, mHttpContext);
			} catch (Exception e) {
				Log.e(NetworkManagerInterface.LOG_TAG, "Request to " + url + " failed", e);
				execption = e;
			}
			
			if (request.isCancelled()){
				if (listener != null) listener.onCancel(request);
			} else {
				response = request.buildResponse(hpr, execption);
				response.parse();
				
				if (listener != null) {
					// onError comes before onFinish, and onFinish also fires for failed responses.
					if (response.getException() != null) {
						listener.onError(request, response.getException());
					}
					listener.onFinish(request, response);
				}
			}
		}
		return response;
	}

	@Override
	public void clearSession() {
		mCookieStore.clear();
	}
}
