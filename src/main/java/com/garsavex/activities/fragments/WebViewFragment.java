package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.NetworkManagerInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Shows one of three content sources, chosen from the arguments in this order: CONTENT_KEY text,
 * then the RESOURCE_HTML_KEY raw resource, then URL_KEY.
 */
public class WebViewFragment extends AbstractFragment
{

	/**
	 * If set, clicked links are opened in an external browser.
	 */
	public static final boolean USE_EXTERNAL_BROWSER = true;

	/**
	 * The link that was opened last.
	 */
	private Uri mUri;

	/**
	 * Intent parameter to show a resource page in the web view. The value should be an
	 * integer with a raw resource id.
	 */
	public static final String RESOURCE_HTML_KEY = "webview_resource_html";

	/**
	 * Intent parameter to show a dynamically downloaded content in the webview.
	 * The value has to be set to a string.
	 */
	public static final String CONTENT_KEY = "webview_content";

	/**
	 * Intent parameter to show a page in the web view. The value should be a
	 * string with a URL.
	 */
	public static final String URL_KEY = "webview_url";

	/**
	 * If a title should be shown, then this has to be filled with the value of a string.
	 */
	public static final String TITLE_KEY = "webview_title";

	/**
	 * If string from resources should be replaced with dynamically downloaded content.
	 * This is the string in the resource, which should be replaced.
	 */
	public static final String REPLACE_STRING_NEEDLE = "webview_replace_string_needle";

	/**
	 * If string from resources should be replaced with dynamically downloaded content.
	 * This is the replacement string, which replaces the old one within the content.
	 */
	public static final String REPLACE_STRING_REPLACEMENT = "webview_replace_string_replacement";

	/**
	 * The web view showing the content
	 */
	protected WebView mWebView;

	/**
	 * Whether an external browser should be used while offline.
	 */
	private boolean mOfflineUseExternalBrowser = false;

	/**
	 * Setup the layout for showing a content with a web view.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// setup main ui layout
		setMainContentView(R.layout.webview_layout);
		hideDayPlannerButton(true);

		// let the module configure, whether the navigation bar should be visible or not
		hideNavigationBar(false);

		// set title
		setupTitleBar();

		// setup the web view
		mWebView = (WebView) findViewById(R.id.webview);
		// The web view gets no access to local files.
		mWebView.getSettings().setAllowFileAccess(false);

		mWebView.setOnClickListener(this);
		mWebView.setWebViewClient(new OfflineWebViewClient());

		mWebView.getSettings();

		mWebView.setBackgroundColor(getResources().getColor(R.color.WebViewBackgroundColor));

		//
		// presentation of the content
		//

		// check if URL needs to be loaded, or content or resource html
		String webContent = null;

		final String url = getArguments().getString(URL_KEY);
		webContent = getArguments().getString(CONTENT_KEY);
		// 0 means no resource was given.
		final int resourceHtml = getArguments().getInt(RESOURCE_HTML_KEY, 0);

		// now check for the content
		if (webContent != null)
		{
			webContent = StringUtils.htmlReplaceLineBreaks(webContent);

			// fix the content
			webContent = "<html><body>" + webContent + "</body></html>";

			// Turns bare http, https, ftp and mailto links into anchors. A link directly after a
			// quote is left alone, since it is already inside an attribute. A match ends at
			// whitespace or '<'. Wrapping in html/body first puts a character in front of a link
			// at the very start, so it can match too.
			webContent = webContent.replaceAll("(?<![\"'])((http|https|ftp|mailto):[^\\s<]+)", "<a href=\"$1\">$1</a>");

			// Applied after linking, so replacement text is not itself turned into anchors.
			webContent = replaceHtmlString(webContent);

			// now, load the content
			mWebView.loadDataWithBaseURL(null, webContent, "text/html", "utf-8", null);

		}
		else if (resourceHtml != 0)
		{
			// Check if we want to add an override, otherwise use the global context
			Resources useResources = getResources();

			final String[] overrideLangs = getResources().getString(R.string.force_language).split(",");

			if (overrideLangs != null && overrideLangs.length > 0)
			{
				Configuration config = getResources().getConfiguration();
				// create an override configuration
				config = new Configuration(config);
				// override the language
				config.locale = new Locale(getLanguage().getKey());

				final AssetManager am = getResources().getAssets();
				final DisplayMetrics dm = getResources().getDisplayMetrics();

				// Same assets and display metrics, but with the locale of getLanguage(). The raw
				// resource is then taken in that language.
				useResources = new Resources(am, dm, config);
			}

			final InputStream stream = useResources.openRawResource(resourceHtml);
			try
			{
				final BufferedReader r = new BufferedReader(new InputStreamReader(stream, "utf-8"));
				final StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without their line breaks.
				while ((line = r.readLine()) != null)
				{
					total.append(line);
				}

				r.close();

				// get the content
				webContent = total.toString();
				webContent = replaceHtmlString(webContent);

				// Instead of loadUrl, we load the string into the webview
				// load the html content
				mWebView.loadDataWithBaseURL(null, webContent, "text/html", "utf-8", null);
			}
			catch (final IOException e)
			{
				Log.e("garsavex", "error while reading a resource for webview", e);
			}
		}
		else
		{
			mWebView.loadUrl(url);
		}
		Log.e("garsavex", "DDEBUG url:" + url);

		return mContentView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// track screen views
		FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	/**
	 * Replaces a pre-defined string within the content with the
	 * string from the bundle.
	 *
	 * @param originalString
	 * @return
	 */
	private String replaceHtmlString(final String originalString)
	{
		// We check, if the replacement value is set
		final String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
		final String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);

		// if none of these values is set, don't execute the replacement
		if (StringUtils.isEmptyString(originalString) || StringUtils.isEmptyString(needle)
				|| StringUtils.isEmptyString(replacement))
		{
			return originalString;
		}

		// Replaces every literal occurrence; the needle is not a regular expression. Nothing is
		// replaced when the content, the needle or the replacement is null or empty, so an empty
		// replacement cannot be used to delete text.
		return originalString.replace(needle, replacement);
	}

	/**
	 * We check if the title is set and show it.
	 */
	private void setupTitleBar()
	{
		final String title = getArguments().getString(TITLE_KEY);
		if (!StringUtils.isEmptyString(title))
		{
			// show title bar
			getTitleBar().setVisibility(View.VISIBLE);

			final TextView nameView = getLowerTitleBarTextView();
			nameView.setText(title);
			nameView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the link in an external browser.
	 * If in offline mode, the user is asked first.
	 *
	 * @param uri
	 *            link to open
	 * @return
	 */
	private boolean openLink(final Uri uri)
	{
		// The result becomes the result of shouldOverrideUrlLoading. True means the web view does
		// not load the link itself.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);

		mUri = uri;
		NetworkManagerInterface.Status status;

		// check if we had an internet connection at all
		status = getNetworkManager().getStatus(getApplicationContext());

		// now do something depending on the status
		if (status == NetworkManagerInterface.Status.OFFLINE)
		{
			// when offline, check if an external browser should be used.
			// otherwise show a warning
			if (USE_EXTERNAL_BROWSER)
			{
				// notice the user
				ViewHelper.showQuestion(null, getString(R.string.offline_link_warning),
						getString(R.string.dialog_ok), getString(R.string.dialog_no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Only the positive button opens the link. Any other choice
									// drops it.
									startActivity(intent);
									break;
								default:
									break;
								}
							}
						}, getActivity());
			}
			else
			{
				// delegate the URL to the WebView
				return false;
			}
		}
		else
		{
			// link was clicked and we stayed in online mode
			if (USE_EXTERNAL_BROWSER)
			{
				startActivity(intent);
			}
		}
		// Also reached while the offline question is still open, so the web view never navigates
		// in that case either.
		return true;
	}

	private class MyHandler extends Handler
	{
		public MyHandler()
		{

		}

		@Override
		public void handleMessage(final Message msg)
		{
		}
	}

	/**
	 * Notice the user when in offline mode about hyper links that'll open a new
	 * page.
	 */
	private final class OfflineWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// add http string if it's missing
			final String newUrl = fixUrl(url);

			return openLink(Uri.parse(newUrl));
		}
	}

	/**
	 * Add http string if it's missing
	 *
	 * @param url
	 *            link
	 * @return url with http in front if missing
	 */
	private String fixUrl(final String url)
	{
		String newUrl = url;
		if (!newUrl.startsWith("http") && !newUrl.startsWith("mailto:") && !newUrl.startsWith("ftp:"))
		{
			newUrl = "http://" + newUrl;
		}

		return newUrl;
	}

}
