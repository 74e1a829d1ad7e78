/*
 * Shows the store page named by the launching Intent's "url" extra in a WebView. It also sets
 * window.NCID_WEBVIEW_ACCOUNT to the "ncidToken" extra, but only on pages with the same scheme,
 * host and port as that first URL. The script runs again on commit, on each progress change and on
 * finish, because each new document starts with a fresh window object. Page script can call
 * NCStoreWebView.close() to end the activity. Back goes through the page history first.
 */
package com.obvovel.cruisechefs;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.Locale;

public class ObvovelStoreActivity extends AppCompatActivity {

    private WebView storeWebView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        storeWebView = findViewById(R.id.webview);

        String url = getIntent().getStringExtra("url");
        String ncidToken = getIntent().getStringExtra("ncidToken");
        String gcsVersion = getIntent().getStringExtra("gcsVersion");
        // Token is quoted and escaped as a JavaScript string literal
        final String ncidScript = "window.NCID_WEBVIEW_ACCOUNT = " + JSONObject.quote(String.valueOf(ncidToken)) + ";";
        // If url is missing or has no scheme or host, the origin is null and the script is never
        // run.
        final String storeOrigin = originOf(url);

        storeWebView.addJavascriptInterface(new NCStoreInterface(), "NCStoreWebView");

        WebViewClient customClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateForOrigin(view, url, storeOrigin, ncidScript);
            }
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                evaluateForOrigin(view, url, storeOrigin, ncidScript);
            }
        };
        storeWebView.setWebViewClient(customClient);

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                evaluateForOrigin(view, view.getUrl(), storeOrigin, ncidScript);
            }
        };
        storeWebView.setWebChromeClient(chromeClient);

        // true also clears the disk cache, so each launch fetches the store pages again.
        storeWebView.clearCache(true);

        WebSettings webSettings = storeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The gcsVersion extra is added to the end of the default user agent. If it is missing,
        // the word "null" is added.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + gcsVersion);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        storeWebView.loadUrl(url);
    }

    private static String originOf(String pageUrl) {
        if (pageUrl == null) {
            return null;
        }
        Uri uri = Uri.parse(pageUrl);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        // Scheme and host are lowercased. getPort returns -1 when the URL gives no port, so
        // writing the default port explicitly produces a different origin string.
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                + uri.getHost().toLowerCase(Locale.ROOT) + ":" + uri.getPort();
    }

    private static void evaluateForOrigin(WebView view, String pageUrl, String origin, String script) {
        if (origin != null && origin.equals(originOf(pageUrl))) {
            view.evaluateJavascript(script, null);
        }
    }

    @Override
    public void onBackPressed() {
        if(storeWebView != null) {
            if (storeWebView.canGoBack()) {
                storeWebView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    public class NCStoreInterface {
        private NCStoreInterface() {}

        /**
         * Only methods with this annotation are visible to page script. They run on the WebView's
         * background thread, not the main thread.
         */
        @JavascriptInterface
        public void close() {
            finish();
        }
    }

}
