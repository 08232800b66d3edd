/*
 * Builds requests against the API host read from string resources. The path is a method-name
 * segment from getMethodNameResourceId, with an optional language prefix and an optional object
 * id. Construction runs init, which stores the application context and reads the HTTPS switch. It
 * then adds partner_id when shouldAddPartnerId allows, resolves the method name and calls the
 * doInit hook.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.content.res.Resources;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.Response;

import java.net.MalformedURLException;

public abstract class APIRequest<T extends Response> extends Request<T> {

	private static final long serialVersionUID = 7161104806084833011L;

	private Language language = null;
	private boolean languageSensitive = true;
	private String mMethodName = null;
	protected boolean mDisableHttps = false;
	/**
	 * Transient, so a deserialised request has a null context until setContext is called.
	 */
	private transient Context mContext = null;
	private String objectId;

	/**
	 * init, and so doInit, runs before languageSensitive is cleared here. In every constructor it
	 * also runs before language and objectId are set and before subclass fields exist, so hooks
	 * cannot rely on any of them.
	 */
	public APIRequest(Context context) {
		super(context.getString(R.string.network_garsavex_host));
		init(context);
		languageSensitive = false;

	}

	public APIRequest(Context context, Language language) {
		super(context.getString(R.string.network_garsavex_host));
		this.init(context);
		this.language = language;
	}

	public APIRequest(Context context, Language language, String objectId) {
		super(context.getString(R.string.network_garsavex_host));
		this.init(context);
		this.language = language;
		this.objectId = objectId;
	}

	public APIRequest(Context context, String objectId) {
		super(context.getString(R.string.network_garsavex_host));
		this.init(context);
		languageSensitive = false;
		this.objectId = objectId;
	}

	private void init(Context context) {
		mContext = context.getApplicationContext();
		Resources res = mContext.getResources();
		mDisableHttps = res.getBoolean(R.bool.network_garsavex_disable_https);
		if (shouldAddPartnerId()) {
			addQueryParams("partner_id", context.getString(R.string.network_api_partner_id));
		}
		mMethodName = context.getString(getMethodNameResourceId());

		doInit();
	}

	protected void doInit() {
	}

	protected boolean shouldAddPartnerId() {
		return true;
	}

	/**
	 * For example, method name places, a language printing as en and object id 7 give /en/places/7
	 * before the query is added. Without language sensitivity the path is the method name followed
	 * by /7.
	 */
	public String build(NetworkManagerInterface networkManager) throws MalformedURLException {
		StringBuffer path = new StringBuffer(mMethodName);
		if (languageSensitive) {
			path.insert(0, "/" + language.toString());
		}
		if (objectId != null) {
			path.append('/');
			path.append(objectId);
		}
		return super.build(path.toString());
	}

	protected abstract int getMethodNameResourceId();

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Language getLanguage() {
		return language;
	}

	protected void setLanguage(Language language) {
		this.language = language;
	}

	protected boolean isLanguageSensitive() {
		return languageSensitive;
	}

	protected void setLanguageSensitive(boolean languageSensitive) {
		this.languageSensitive = languageSensitive;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The resource switch can only force plain HTTP; otherwise the choice falls to Request, whose
	 * default is HTTPS.
	 */
	@Override
	protected boolean useHttps() {
		return mDisableHttps ? false : super.useHttps();
	}

}
