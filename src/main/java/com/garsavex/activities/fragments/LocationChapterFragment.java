/*
 * Shows one chapter's HTML text in a WebView, with an author logo that can link to the chapter
 * URL. The chapter and a compression flag come from the fragment arguments; when the flag is set,
 * the text is Base64-decoded and inflated before it is loaded. File access is off, and network
 * loads are blocked when the network manager reports offline. Link navigations in the page and
 * taps on a Uri-tagged view both go through an external-link warning before an ACTION_VIEW intent
 * starts.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.models.Chapter;
import com.garsavex.network.NetworkManagerInterface;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class LocationChapterFragment extends AbstractFragment {

    /**
     * Author id whose byline is replaced by the Creative Commons license text.
     */
    public final static int WIKIPEDIA_AUTHOR_ID = 10;

    public static final String INTENT_KEY_LOCATION_CHAPTER = "LocationChapterActivity_Chapter";

    /**
     * Argument key; when true, the chapter text is Base64 of deflate-compressed HTML.
     */
    public static final String INTENT_KEY_BASE64_DEFLATE = "LocationChapterActivity_B64_Deflate";

    @Override
    public View onCreateView(LayoutInflater v, ViewGroup vg, Bundle b) {
        super.onCreateView(v, vg, b);
        setMainContentView(R.layout.location_chapter_layout);
        hideDayPlannerButton(true);
        Chapter chapter = ((Chapter) getArguments().getSerializable(INTENT_KEY_LOCATION_CHAPTER));
        decorateAuthorLogo(chapter);
        WebView content = (WebView) findViewById(R.id.location_chapter_view__content);
        content.getSettings().setAllowFileAccess(false);
        // Offline, the page can still render but may not fetch remote images or other resources.
        if (getNetworkManager().getStatus(getApplicationContext()) == NetworkManagerInterface.Status.OFFLINE) {
            content.getSettings().setBlockNetworkLoads(true);
        }
        content.setOnClickListener(this);
        content.setWebViewClient(new OfflineWebViewClient());

        String text = chapter.getChapterText();

        // If decoding fails, an error is shown and the undecoded text is still loaded as it is.
        if (getArguments().getBoolean(INTENT_KEY_BASE64_DEFLATE, false)) {
            try {
                text = uncompressBase64Deflated(text);
            } catch (Exception e) {
                Log.e("garsavex", "corrupt data, could not decompress chapter:" + chapter, e);
                showError(getString(R.string.common_corrupt_data));
            }
        }

        // Loaded as UTF-8 HTML with an empty base URL, so relative links have no host.
        content.loadDataWithBaseURL("", text, "text/html", "utf-8", null);
        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }

    private String uncompressBase64Deflated(String text) throws DataFormatException,
                    Base64DecoderException {
        // A default Inflater expects zlib-wrapped deflate data, not raw deflate or gzip.
        byte[] compressedInput = Base64.decode(text);
        Inflater decompresser = new Inflater();
        decompresser.setInput(compressedInput);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Output is gathered in 1024-byte chunks until the inflater reaches the end of the stream.
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            int size = decompresser.inflate(buf, 0, 1024);
            // truncated input would otherwise loop forever
            if (size == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                throw new DataFormatException("truncated deflate data");
            }
            // A pass can produce zero bytes while the stream is still continuing, so size may be 0
            // here.
            bos.write(buf, 0, size);
        }
        // Bytes are turned into a string with the platform default charset.
        return bos.toString();
    }

    private void decorateAuthorLogo(Chapter chapter) {
        ImageView authorLogo = (ImageView) findViewById(R.id.location_chapter_view__author_img);
        TextView by = (TextView) findViewById(R.id.location_chapter_view__by);
        if (getResources().getBoolean(R.bool.showEssentialsAndFeedsAuthor)) {
            int authorImageResource =
                            ModelHelper.authorImageResourceForAuthorId(chapter.getAuthorId());
            // Zero means no image exists for this author, and the whole author container is
            // hidden.
            if (authorImageResource != 0) {
                authorLogo.setImageResource(authorImageResource);
            } else {
                ((LinearLayout) findViewById(R.id.location_chapter_author_container))
                        .setVisibility(View.GONE);
            }
            authorLogo.setOnClickListener(this);
            try {
                // A Uri tag makes a tap on the logo open the link; if parsing throws, the tag
                // stays unset and taps fall through to super.onClick.
                authorLogo.setTag(Uri.parse(chapter.getUrl()));
            } catch (Exception e) {
                Log.w("garsavex", "chapter has no real url:" + chapter.getUrl(), e);
            }
            if (chapter.getAuthorId() == WIKIPEDIA_AUTHOR_ID) {
                by.setText(R.string.common_license_creative_commons);
            }
        } else {
            authorLogo.setImageDrawable(null);
            by.setText("");
        }
    }

    private void openLink(Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // The intent is started only from the callback, after the warning step.
        ActivityHelper.runShowExternalLinkWarning(getActivity(), new Callable<Void>() {
            @Override
            public Void call() {
                startActivity(intent);
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a Uri open links; others go to the parent handler.
        if (v.getTag() instanceof Uri) {
            try {
                openLink((Uri) v.getTag());
            } catch (Exception e) {
                Log.w("garsavex", "chapter has no real url:" + v.getTag(), e);
            }
        } else
            super.onClick(v);
    }

    private final class OfflineWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating itself; the URL is offered
            // externally instead.
            openLink(Uri.parse(url));
            return true;
        }
    }
}
