/*
 * Registers this device with the server through a POST request. The constructor records the
 * device, app, language and notification settings as query parameters. When the request is built,
 * buildMethod creates an HttpPost for the URL from build(networkManager) and attaches a
 * form-encoded body listing the guides installed for the request's language. That list is read
 * from the database only at build time, so it reflects the database at that moment, not at
 * construction.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.os.Build;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;

import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Sends the device information and the installed guides to the server.
 */
public class RegisterDeviceRequest extends AbstractDeviceInfoRequest<RegisterDeviceResponse> {

	private static final long serialVersionUID = 2015442189180514164L;

	/**
	 * Kept only for createInstalledGuidesString, which runs later, from buildMethod.
	 */
	Context mContext;
	Language mLanguage;


	public RegisterDeviceRequest(Context context, Language lang) {
		super(context, lang, null);
		mContext = context;
		mLanguage = lang;
		// Supplies the notification device key. The notification flag below is read again through
		// the application context.
		UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences(context);

		// do not modify these keys that are needed for server
		addQueryParams("mobile_notification_platform_id", Integer.valueOf(3)); // is always 3
		addQueryParams("device_key", usp.getNotificationDeviceKey());
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
		addQueryParams("app_identifier", context.getResources().getString(R.string.java_package));
		addQueryParams("language", lang.toString());
		addQueryParams("device_os_version", Build.VERSION.RELEASE);
		addQueryParams("device_model", Build.MODEL);
		addQueryParams("app_version", context.getResources().getString(R.string.version_name));

		// The value is inverted: notifications enabled sends push_notification_disabled=0, and
		// disabled sends 1.
		if (DataController.getInstance().getUserSharedPreferences(context.getApplicationContext()).areNotificationsEnabled()){
			addQueryParams("push_notification_disabled", 0);
        }
        else{
			addQueryParams("push_notification_disabled", 1);
		}
		
	}
	
	@Override
	protected HttpUriRequest buildMethod(NetworkManager networkManager) throws MalformedURLException {
			HttpPost httpRequest = new HttpPost(build(networkManager));
		
			// Built here rather than in the constructor, so the guide list matches the database
			// when the request is actually sent.
			StringBuffer sb = createInstalledGuidesString();
			StringEntity stringEntity;
			// If UTF-8 is rejected, the exception is only printed. The request then goes out with
			// no body and without the Content-Type header, but the other headers are still
			// applied.
			try {
				stringEntity = new StringEntity(sb.toString(), "UTF-8");
				// Registered before setHeaders is called on the HttpPost below.
				addHeader("Content-Type", "application/x-www-form-urlencoded");
				httpRequest.setEntity(stringEntity);
			} catch (UnsupportedCharsetException e1) {
				e1.printStackTrace();
			}
			
			setHeaders(httpRequest);
	        return httpRequest;		

	}
	
	/**
	 * Builds the body as "installed_guides=" followed by one entry per guide.
	 */
	private StringBuffer createInstalledGuidesString() {

		StringBuffer sb = new StringBuffer();
		// Example: guides with location 12 and trip 3, then location 45 and trip 0, give
		// "installed_guides=12,3,<language>,<state>|45,0,<language>,<state>|". Every entry ends in
		// "|", the last one included. With no guides, or on a database error, the body is just
		// "installed_guides=".
		sb.append("installed_guides").append("=");
		try {
			DatabaseManager databaseManager = DatabaseManager
					.connectedInstance(mContext, null);
			List<Guide> latestGuides = databaseManager.getGuides(mLanguage);
			for (Guide g : latestGuides) {
				sb.append(g.getLocationId()).append(",")
						.append(g.getTripId()).append(",")
						.append(g.getLanguage()).append(",")
						.append(g.getPurchaseState());
				sb.append("|");
			}
		} catch (DatabaseManagerException e1) {
			// A database failure is only printed. The request is still sent, with an empty guide
			// list.
			e1.printStackTrace();
		}

		return sb;
	}


	@Override
	public RegisterDeviceResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new RegisterDeviceResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_register_device;
	}

}
