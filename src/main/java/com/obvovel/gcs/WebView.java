/*
 * Hosts an Android WebView in a full-screen dialog and bridges it to a native object identified by
 * the cppWebView handle. Native code calls loadUrl, eval, getUrl, show and hide, which run on the
 * activity's UI thread; page events return through static native callbacks, each skipped once
 * disposed is set. The view is built lazily by the first loadUrl and destroyed by reset, so
 * methods check it for null. WebViewClient turns navigation callbacks into start, cancel, error,
 * failure and success reports and queues loads arriving mid-navigation, while the Presenter and
 * DialogHelper decide where the view appears and keep its window immersive.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewAssetLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Wraps an Android WebView and connects it to its native counterpart.
 *
 * <ul>
 *   <li>{@link WebChromeClient} forwards the page console messages to the logcat.
 *   <li>{@link WebViewClient} tracks the navigation state and reports it to the native side.
 * </ul>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class WebView
{
    public native static @Nullable WebView getWebView(long cppWebView);
    // Each callback below takes cppWebView first so the native side can tell which instance is
    // reporting. The Java code calls them only from runnables that check disposed first, apart
    // from onInterceptRequest, which is called under a lock on this object after the same check.
    public native static void onMessageReceived(long cppWebView, String bindingString);
    public native static void onEvalResult(long cppWebView, int callbackId, String result);
    public native static void onShownStateChange(long cppWebView, boolean isShown);
    public native static void onGetUrlResult(long cppWebView, int callbackId, String result);
    // Returns whether the URL may load; shouldLoadUrl blocks the navigation when this is false.
    public native static boolean onInterceptRequest(long cppWebView, String url);
    // Receives the load state already shifted down by one, so START through SUCCESS arrive as 0
    // through 4.
    public native static void onLoadUrlState(long cppWebView, String url, int state);

    /**
     * Shows and hides a WebView on the user's screen. {@link DefaultPresenter} uses a
     * {@link Dialog} for that purpose.
     */
    public interface Presenter
    {
        /**
         * Called at the end of each initializeWebView, after the view and its clients exist, so a
         * presenter can configure the new view.
         */
        void setupWebView(WebView gcsWebView);
        /**
         * show and hide are always invoked from the activity's UI thread and only while a view
         * exists.
         */
        void show(WebView gcsWebView);
        void hide(WebView gcsWebView);
    }

    private static final String TAG = "GcsWebView";
    // Host name served from the app's assets when enableBundledContent is on; WebViewAssetLoader
    // intercepts https requests to it.
    public static final String BUNDLED_CONTENT_DOMAIN = "webview.obvovel.com";
    // loadUrl prefixes paths starting with '/' with this origin, so '/index.html' becomes this
    // origin followed by '/index.html'.
    public static final String BUNDLED_CONTENT_ORIGIN = "https://" + BUNDLED_CONTENT_DOMAIN;

    // Opaque handle passed back as the first argument of every native callback.
    public final long cppWebView;
    public final Activity activity;
    // Created by initializeWebView and set back to null by reset; null means no page is loaded,
    // and most methods check for it on the UI thread.
    protected android.webkit.WebView view;
    // Replaced through setPresenter; never null, since setPresenter substitutes a DefaultPresenter
    // for null.
    protected Presenter presenter = new DefaultPresenter();
    // Exists exactly while view does; reset disposes it and clears it.
    protected WebViewClient webViewClient;
    // JavaScript snippets concatenated into injectionsScript when the view is initialized;
    // additions are accepted only while view is null.
    protected final ArrayList<String> scriptInjections = new ArrayList<>();
    // Built by initializeWebView from scriptInjections inside a window flag guard, then run by
    // WebViewClient.executeInjections and handed to pages through GCS.getScriptInjections.
    protected String injectionsScript;
    public final Settings settings;
    // Set once by dispose and never cleared; every native callback runnable checks it so nothing
    // reaches native code after disposal.
    protected boolean disposed;

    // Feature switches read by initializeWebView, the key listener and the dialogs. Its fields are
    // private with no setters, so no code here assigns them.
    public static class Settings
    {
        private String gcsVersion;
        private int gcsPlatform;
        private String customAgent;
        private boolean enableLocalStorage;
        private boolean enableBundledContent;
        private boolean enableTransparency;
        private boolean enableNavigation;
        private boolean enableAutomaticMediaPlayback;
        private boolean enableIncrementalRendering;
        private boolean enableBindings;
        private boolean enableAndroidUnfocusable;

        public String gcsVersion() { return gcsVersion; }
        public int gcsPlatform() { return gcsPlatform; }
        public String customAgent() { return customAgent; }
        public boolean enableBundledContent() { return enableBundledContent; }
        public boolean enableLocalStorage() { return enableLocalStorage; }
        public boolean enableTransparency() { return enableTransparency; }
        public boolean enableNavigation() { return enableNavigation; }
        public boolean enableIncrementalRendering() { return enableIncrementalRendering; }
        public boolean enableAutomaticMediaPlayback() { return enableAutomaticMediaPlayback; }
        public boolean enableBindings() { return enableBindings; }
        public boolean enableAndroidUnfocusable() { return enableAndroidUnfocusable; }
    }

    // Registers the clipboard shim as the first injection, so later ones from addScriptInjection
    // run after it inside the same try block.
    public WebView(Activity activity, long cppWebView, Settings settings)
    {
        this.activity = activity;
        this.cppWebView = cppWebView;
        this.settings = settings;

        // Routes navigator.clipboard.writeText to the Android clipboard through _WebViewFeatures.
        this.scriptInjections.add(";(function() {\n" +
                "   if (!window.navigator) window.navigator = {};\n" +
                "   if (!window.navigator.clipboard) window.navigator.clipboard = {};\n" +
                "   window.navigator.clipboard.writeText = function(text) {\n" +
                "       if (typeof text === 'string' && window._WebViewFeatures) {\n" +
                "           window._WebViewFeatures.copyToClipboard(text);\n" +
                "       }\n" +
                "   };\n" +
                "})();\n");

    }

    // Uses Utils.activity as the host activity.
    public WebView(long cppWebView, Settings settings)
    {
        this(Utils.activity, cppWebView, settings);
    }

    // Like the other public commands, defers its work to the UI thread, so calls from any thread
    // return before it happens; with no view it only logs.
    public void show()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view == null)
                {
                    Log.e(TAG, "No page loaded");
                    return;
                }

                presenter.show(WebView.this);
            }
        });
    }

    // Same UI-thread deferral and null check as show.
    public void hide()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view == null)
                {
                    Log.e(TAG, "No page loaded");
                    return;
                }

                presenter.hide(WebView.this);
            }
        });
    }

    // Hides the view through the outgoing presenter before swapping, so it is not left shown by a
    // presenter that will no longer be called; null selects a fresh DefaultPresenter.
    public void setPresenter(final @Nullable Presenter newPresenter)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    presenter.hide(WebView.this);
                }

                presenter = newPresenter != null ? newPresenter : new DefaultPresenter();
            }
        });
    }

    public @Nullable android.webkit.WebView getView()
    {
        return view;
    }

    public boolean isDisposed()
    {
        return disposed;
    }

    // Builds a fresh android WebView with its listeners, settings, JavaScript bridges, clients and
    // the combined injection script, then lets the presenter set it up. loadUrl calls it from its
    // UI-thread runnable whenever view is null, which includes after reset.
    @SuppressLint("SetJavaScriptEnabled")
    public void initializeWebView()
    {
        view = new android.webkit.WebView(activity);
        // Handles only key-down events. The back key first walks the page history when navigation
        // is enabled, else, with bindings on, is forwarded to the page's
        // window.GCS._postFromNative. Returning false leaves the key to the enclosing window.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    android.webkit.WebView webView = (android.webkit.WebView) v;
                    boolean hasHandledNavigation = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (settings.enableNavigation()) {
                            // With navigation on and no history left, the back key stays
                            // unhandled, and bindings are not consulted.
                            if (webView.canGoBack()) {
                                webView.goBack();
                                hasHandledNavigation = true;
                            }
                        } else if (settings.enableBindings()) {
                            webView.evaluateJavascript("window.GCS._postFromNative('android_back')", null);
                            hasHandledNavigation = true;
                        }
                    }
                    return hasHandledNavigation;
                }
                return false;
            }
        });

        // Reports visibility from window attachment: the presenter attaching the view to a dialog
        // counts as shown and its removal as hidden.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                Utils.RunOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        // Checked when the runnable runs rather than when the event fires, so a
                        // dispose in between still suppresses the callback.
                        if (disposed)
                        {
                            return;
                        }

                        onShownStateChange(cppWebView, true);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                Utils.RunOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        if (disposed)
                        {
                            return;
                        }

                        onShownStateChange(cppWebView, false);
                    }
                });
            }
        });

        // A transparent background lets content behind the view show through; the dialogs pick a
        // translucent theme on the same switch.
        if (settings.enableTransparency())
        {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        WebSettings webSettings = view.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        // Serves cached resources whenever present, even when expired, and only goes to the
        // network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Appends ' GCS/' plus gcsVersion, then '/' plus gcsPlatform, then a space and customAgent
        // when that is non-null, to the system's default agent string.
        webSettings.setUserAgentString(webSettings.getUserAgentString()
                + " GCS/" + settings.gcsVersion()
                + "/" + settings.gcsPlatform()
                + (settings.customAgent() == null ? "" : (" " + settings.customAgent()))
        );

        // DOM storage stays at the WebView default unless enabled here.
        if (settings.enableLocalStorage())
        {
            webSettings.setDomStorageEnabled(true);
        }

        // Always registered, since the clipboard shim injected into every page calls
        // _WebViewFeatures.copyToClipboard.
        view.addJavascriptInterface(new FeaturesInterface(), "_WebViewFeatures");

        // window.GCS exists in pages only when bindings are enabled.
        if (settings.enableBindings())
        {
            view.addJavascriptInterface(new GcsInterface(), "GCS");
        }

        final WebViewAssetLoader assetLoader;

        // With bundled content, every path on BUNDLED_CONTENT_DOMAIN is served from the app's
        // assets folder, so a request for /ui/main.js reads assets/ui/main.js; without it the
        // client gets a null loader and file access is turned off.
        if (settings.enableBundledContent())
        {
            webSettings.setAllowFileAccess(true);

            assetLoader = new WebViewAssetLoader.Builder()
                    .setDomain(BUNDLED_CONTENT_DOMAIN)
                    .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(activity))
                    .build();
        }
        else
        {
            assetLoader = null;

            webSettings.setAllowFileAccess(false);
        }

        // The client keeps the view and loader it was built with; reset disposes it together with
        // the view.
        webViewClient = new WebViewClient(view, assetLoader);

        view.setWebViewClient(webViewClient);
        view.setWebChromeClient(new WebChromeClient());


        // Wraps all injections in one guard: the window flag makes repeat calls within the same
        // page a no-op, and a new page starts without the flag so it runs again. A throw in one
        // injection skips the ones after it, since they share a single try.
        injectionsScript = "";
        injectionsScript += "if (!window._GCS_injectionsExecuted) {\n";
        injectionsScript += "   try {\n";

        // Injections are joined with no separator, so each must end its own statements; a leading
        // ';', as in the clipboard shim, guards against a previous snippet that lacks one.
        for (String injection : scriptInjections)
        {
            injectionsScript += injection;
        }

        injectionsScript += "   } catch (err) {\n";
        injectionsScript += "       console.error('Script injections failed: ', err);\n";
        injectionsScript += "   }\n";
        injectionsScript += "   window._GCS_injectionsExecuted = true;\n";
        injectionsScript += "}\n";

        Log.d(TAG, "The following script will be injected for each WebView page:\n" + injectionsScript);

        // Runs last so the presenter sees a fully configured view.
        presenter.setupWebView(this);
    }

    /**
     * Browser features exposed to JS, such as clipboard access
     */
    public class FeaturesInterface
    {
        /**
         * Private constructor: only the outer class creates the instance that initializeWebView
         * registers.
         */
        private FeaturesInterface()
        {
        }

        /**
         * Called from page JavaScript, so it runs on a thread WebView owns rather than the UI
         * thread; any failure is printed and swallowed, leaving the page unaware.
         */
        @JavascriptInterface
        public void copyToClipboard(String text) {
            try {
                final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Stores the text as plain-text clip data with a fixed label.
                    final ClipData clip = ClipData.newPlainText("Copied text", text);
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper interface for binding process
     */
    public class GcsInterface
    {
        private GcsInterface()
        {
        }

        /**
         * Returns the same guarded script executeInjections evaluates, so page code can run the
         * injections itself; the window flag keeps them from running twice.
         */
        @JavascriptInterface
        public String getScriptInjections()
        {
            return injectionsScript;
        }

        /**
         * Forwards a JSON string from page JavaScript to native code through
         * Utils.RunOnMainThread, dropping it once disposed.
         */
        @JavascriptInterface
        public void _postMessage(final String json)
        {
            Utils.RunOnMainThread(new Runnable()
            {
                public void run()
                {
                    if (disposed)
                    {
                        return;
                    }

                    onMessageReceived(cppWebView, json);
                }
            });
        }
    }

    // Tears down the view but keeps the wrapper usable: a later loadUrl builds a new view with the
    // same settings and script injections. The client is disposed before stopLoading and destroy
    // so any navigation callbacks they trigger neither load nor report anything.
    public void reset()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view == null)
                {
                    return;
                }

                // Hidden first so the dialog no longer holds a view that is about to be destroyed.
                presenter.hide(WebView.this);

                webViewClient.dispose();

                view.stopLoading();
                view.destroy();

                webViewClient = null;
                view = null;
            }
        });
    }

    // Steps back in history regardless of enableNavigation.
    public void goBack()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view == null)
                {
                    Log.w(TAG, "No page loaded");
                    return;
                }

                view.goBack();
            }
        });
    }

    /**
     * Adds a script injection that gets executed on each page of this webview. Ignored once the
     * webview is initialized.
     */
    public void addScriptInjection(final String script)
    {
        // The check runs on the UI thread, so order relative to a queued loadUrl decides the
        // outcome: a script added before that loadUrl's runnable runs is included, one added after
        // only logs a warning.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    Log.w(TAG, "Script injection added after webview is initialized");
                    return;
                }

                scriptInjections.add(script);
            }
        });
    }

    // Answers callbackId with an empty string when there is no view, else with the result WebView
    // returns as JSON text, so a string result arrives wrapped in quotes; a null value becomes an
    // empty string.
    public void eval(final String code, final int callbackId)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view == null)
                {
                    Log.e(TAG, "No page loaded");

                    Utils.RunOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            if (disposed)
                            {
                                return;
                            }

                            onEvalResult(cppWebView, callbackId, "");
                        }
                    });
                    return;
                }

                view.evaluateJavascript(code, new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(final String value)
                    {
                        Utils.RunOnMainThread(new Runnable()
                        {
                            public void run()
                            {
                                if (disposed)
                                {
                                    return;
                                }

                                onEvalResult(cppWebView, callbackId, value == null ? "" : value);
                            }
                        });
                    }
                });
            }
        });
    }

    // Creates the view on first use or after reset, then hands the URL to the client, which may
    // start it at once or queue it behind a navigation in progress.
    public void loadUrl(final String url)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view == null)
                {
                    initializeWebView();
                }

                String fullUrl = url;

                // Relative paths go to the bundled origin, so '/index.html' becomes
                // BUNDLED_CONTENT_ORIGIN + '/index.html'; other strings load unchanged.
                if (fullUrl.startsWith("/"))
                {
                    fullUrl = BUNDLED_CONTENT_ORIGIN + url;
                }

                webViewClient.onLoadUrl(fullUrl);
            }
        });
    }

    // Reads the view's current URL on the UI thread and returns it, or an empty string without a
    // view or page, to native code under callbackId.
    public void getUrl(final int callbackId)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final String url = view == null || view.getUrl() == null ? "" : view.getUrl();

                Utils.RunOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        if (disposed)
                        {
                            return;
                        }

                        onGetUrlResult(cppWebView, callbackId, url);
                    }
                });
            }
        });
    }

    /**
     * Marks the WebView as disposed, so that no more callbacks reach the native side, and resets
     * it.
     */
    public void dispose()
    {
        // Taken on the same monitor shouldLoadUrl holds while calling onInterceptRequest, so once
        // this block completes no intercept call is in progress or can start.
        synchronized (this)
        {
            disposed = true;
        }

        // reset runs later on the UI thread; until then callbacks are already blocked by the flag.
        reset();
    }

    // Keeps at most one dialog fragment: show is ignored while one exists, hide dismisses and
    // forgets it, and onCancel forgets it when the user cancels the dialog.
    public static class DefaultPresenter implements Presenter
    {
        protected @Nullable Dialog dialog;

        public void setupWebView(WebView gcsWebView)
        {
        }

        public void show(WebView gcsWebView)
        {
            if (dialog != null)
            {
                return;
            }

            Runnable runOnCancel = new Runnable()
            {
                @Override
                public void run()
                {
                    onCancel();
                }
            };

            // FragmentActivity hosts get the AndroidX fragment, other activities the framework
            // one; both are added under TAG and committed allowing state loss, so a show after the
            // activity saved its state does not throw.
            if (gcsWebView.activity instanceof FragmentActivity)
            {
                dialog = DialogAndroidX.newInstance(gcsWebView, runOnCancel);
                ((FragmentActivity) gcsWebView.activity).getSupportFragmentManager().beginTransaction().add((DialogAndroidX)dialog, TAG).commitAllowingStateLoss();
            }
            else
            {
                dialog = DialogLegacy.newInstance(gcsWebView, runOnCancel);
                gcsWebView.activity.getFragmentManager().beginTransaction().add((DialogLegacy)dialog, TAG).commitAllowingStateLoss();
            }
        }

        public void hide(WebView gcsWebView)
        {
            if (dialog == null)
            {
                return;
            }

            // The reference is cleared right away so a following show creates a new fragment.
            dialog.dismiss();
            dialog = null;
        }

        public void onCancel()
        {
            dialog = null;
        }
    }

    // Common view of both dialog fragment types so DialogHelper can serve either.
    public interface Dialog
    {
        @Nullable WebView getGcsWebView();
        @Nullable android.app.Dialog getDialog();
        void dismiss();
    }

    public static class DialogHelper
    {
        /**
         * Probes for the player class by reflection on every call; the result switches the focus
         * handling in onPause and onResume.
         */
        public static boolean isRunningInUnity()
        {
            try
            {
                Class.forName("com.unity3d.player.UnityPlayer");
                return true;
            }
            catch (ClassNotFoundException e)
            {
                return false;
            }
        }

        /**
         * Prepares a freshly created dialog window: full screen, drawn into display cutouts and
         * behind system bars, system UI hidden, and not focusable until onResume clears the flag.
         * Focus then goes to the web view.
         */
        public static void onCreateDialog(final Dialog impl, final android.app.Dialog Dialog)
        {
            Window window = Dialog.getWindow();

            if (window != null)
            {
                WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
                windowLayout.copyFrom(window.getAttributes());
                windowLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowLayout.height = WindowManager.LayoutParams.MATCH_PARENT;

                // From Android P the content may extend into short-edge cutouts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    windowLayout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }

                window.setAttributes(windowLayout);

                // From Android R the window stops fitting content inside the system bars, matching
                // setFitsSystemWindows(false) on the web view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    window.setDecorFitsSystemWindows(false);
                }

                final View contentView = window.getDecorView();

                if (contentView != null)
                {
                    // System bars can reappear while the window is unfocused, so they are hidden
                    // again each time it regains focus.
                    contentView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener()
                    {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus)
                        {
                            if (hasFocus)
                            {
                                hideSystemUi(impl);
                            }
                        }
                    });
                }

                // Starts not focusable; DialogHelper.onResume clears this unless
                // enableAndroidUnfocusable is set.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                hideSystemUi(window.getDecorView());
            }

            if (impl.getGcsWebView() != null && impl.getGcsWebView().getView() != null)
            {
                impl.getGcsWebView().getView().requestFocus();
            }
        }

        /**
         * Resumes the web view and reapplies insets, then decides the window's focusability. With
         * enableAndroidUnfocusable on, the flag stays. Otherwise a first resume clears it at once;
         * a resume after a pause clears it one second later when isRunningInUnity is true, and
         * leaves it alone elsewhere, where onPause never set it.
         */
        public static void onResume(Dialog impl, boolean wasPaused)
        {
            WebView gcsWebView = impl.getGcsWebView();
            android.webkit.WebView webView = gcsWebView != null ? gcsWebView.getView() : null;

            if (webView != null)
            {
                webView.onResume();
                webView.requestApplyInsets();
            }

            android.app.Dialog dialog = impl.getDialog();

            if (dialog == null)
            {
                return;
            }

            final Window window = dialog.getWindow();

            if (window == null)
            {
                return;
            }

            // A missing wrapper counts as enableAndroidUnfocusable off.
            if (gcsWebView == null || !gcsWebView.settings.enableAndroidUnfocusable())
            {
                if (wasPaused)
                {
                    // Under Unity, the window becomes focusable again only after a delay
                    if (isRunningInUnity() && webView != null)
                    {
                        webView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            }
                        }, 1000);
                    }
                }
                else
                {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }

            // System UI is hidden on every resume, whatever the focus decision.
            hideSystemUi(window.getDecorView());
        }

        /**
         * Resolves the dialog's decor view, doing nothing if the dialog or its window is gone.
         */
        public static void hideSystemUi(@NonNull Dialog impl)
        {
            android.app.Dialog dialog = impl.getDialog();

            if (dialog == null)
            {
                return;
            }

            Window window = dialog.getWindow();

            if (window == null)
            {
                return;
            }

            hideSystemUi(window.getDecorView());
        }

        /**
         * On Android R and later with an insets controller only the navigation bars are hidden,
         * and a swipe reveals them briefly; older versions use the deprecated flags, which hide
         * both status and navigation bars, keep layout stable behind them and stay immersive after
         * swipes.
         */
        public static void hideSystemUi(@Nullable View contentView)
        {
            if (contentView == null)
            {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && contentView.getWindowInsetsController() != null)
            {
                contentView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                contentView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
            }
            else
            {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                  View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    // Framework DialogFragment used when the activity is not a FragmentActivity. Unlike
    // DialogAndroidX it also watches the soft keyboard and hides system UI when the keyboard
    // closes, and on view destruction keeps a retained dialog alive.
    public static class DialogLegacy extends android.app.DialogFragment implements Dialog
    {
        protected @Nullable WebView gcsWebView;
        protected @Nullable KeyboardHelper keyboardHelper;
        protected boolean paused;
        protected @Nullable Runnable runOnCancel;

        /**
         * Factory used by DefaultPresenter; init must run before the fragment is added, since
         * onCreate dismisses a fragment with no wrapper.
         */
        public static DialogLegacy newInstance(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel)
        {
            DialogLegacy impl = new DialogLegacy();
            impl.init(gcsWebView, runOnCancel);
            return impl;
        }

        public void init(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel)
        {
            this.gcsWebView = gcsWebView;
            this.runOnCancel = runOnCancel;
        }

        public @Nullable WebView getGcsWebView()
        {
            return gcsWebView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // A fragment built without init, such as one the framework recreates, has no web view
            // to show and removes itself.
            if (gcsWebView == null)
            {
                dismiss();
                return;
            }

            // Retaining the instance keeps gcsWebView and runOnCancel across configuration
            // changes, which recreation through the no-argument constructor would lose.
            setRetainInstance(true);
            // The theme follows enableTransparency: translucent full-screen without a title bar,
            // or black full-screen.
            setStyle(STYLE_NORMAL, gcsWebView.settings.enableTransparency() ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            // The helper listens on the activity's content root; onDestroy removes that listener.
            keyboardHelper = new KeyboardHelper(gcsWebView.activity);
            keyboardHelper.addListener(new IKeyboardListener()
            {
                @Override
                public void onKeyboardVisibilityChange(boolean visible)
                {
                    if (!visible)
                    {
                        DialogHelper.hideSystemUi(DialogLegacy.this);
                    }
                }
            });
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();

            if (keyboardHelper != null)
            {
                keyboardHelper.dispose();
            }
            keyboardHelper = null;
        }

        /**
         * Returns the wrapper's existing web view instead of inflating one; a view can have only
         * one parent, so it is first detached from any previous dialog before being reused.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            if (gcsWebView == null)
            {
                return null;
            }

            View contentView = gcsWebView.getView();

            if (contentView.getParent() != null)
            {
                ((ViewGroup)contentView.getParent()).removeView(contentView);
            }

            // Lets the page extend under the system bars; insets are reapplied through
            // requestApplyInsets in onResume and the page callbacks.
            contentView.setFitsSystemWindows(false);

            return contentView;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
        {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        /**
         * A user cancel runs the presenter's callback so it forgets this dialog; a plain dismiss
         * through hide does not reach here.
         */
        @Override
        public void onCancel(final DialogInterface dialogInterface)
        {
            super.onCancel(dialogInterface);

            if (runOnCancel != null)
            {
                runOnCancel.run();
            }
        }

        /**
         * Pauses the web view and, when isRunningInUnity is true, sets the window back to not
         * focusable unless enableAndroidUnfocusable is on; paused then tells the next onResume to
         * delay clearing that flag.
         */
        @Override
        public void onPause()
        {
            super.onPause();

            WebView gcsWebView = this.gcsWebView;
            android.webkit.WebView webView = gcsWebView != null ? gcsWebView.getView() : null;

            if (webView != null)
            {
                webView.onPause();
            }

            if (DialogHelper.isRunningInUnity() && (gcsWebView == null || !gcsWebView.settings.enableAndroidUnfocusable()))
            {
                // Under Unity, the window stays NOT_FOCUSABLE while paused
                android.app.Dialog dialog = getDialog();

                if (dialog != null)
                {
                    Window window = dialog.getWindow();

                    if (window != null)
                    {
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            }

            paused = true;
        }

        /**
         * paused is read before being reset, so DialogHelper knows whether this resume follows a
         * pause.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }

        @Override
        public void onDestroyView()
        {
            android.app.Dialog dialog = getDialog();

            // Keep the retained dialog from being dismissed together with its view
            if (dialog != null && getRetainInstance())
            {
                dialog.setDismissMessage(null);
            }

            super.onDestroyView();
        }
    }

    // AndroidX counterpart of DialogLegacy with the same lifecycle handling, minus the keyboard
    // watcher and the onDestroyView override.
    public static class DialogAndroidX extends DialogFragment implements Dialog
    {
        protected @Nullable WebView gcsWebView;
        protected boolean paused;
        protected @Nullable Runnable runOnCancel;

        public static DialogAndroidX newInstance(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel)
        {
            DialogAndroidX impl = new DialogAndroidX();
            impl.init(gcsWebView, runOnCancel);
            return impl;
        }

        public void init(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel)
        {
            this.gcsWebView = gcsWebView;
            this.runOnCancel = runOnCancel;
        }

        public @Nullable WebView getGcsWebView()
        {
            return gcsWebView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Recreated without init, the fragment has nothing to show and dismisses itself.
            if (gcsWebView == null)
            {
                dismiss();
                return;
            }

            // Keeps the wrapper reference across configuration changes, as in DialogLegacy.
            setRetainInstance(true);
            setStyle(STYLE_NORMAL, gcsWebView.settings.enableTransparency() ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            if (gcsWebView == null)
            {
                return null;
            }

            // Reuses the wrapper's single web view, detaching it from any earlier parent first.
            View contentView = gcsWebView.getView();

            if (contentView.getParent() != null)
            {
                ((ViewGroup)contentView.getParent()).removeView(contentView);
            }

            contentView.setFitsSystemWindows(false);

            return contentView;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
        {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        /**
         * Notifies the presenter only on a user cancel; hide dismisses without coming through
         * here.
         */
        @Override
        public void onCancel(final DialogInterface dialogInterface)
        {
            super.onCancel(dialogInterface);

            if (runOnCancel != null)
            {
                runOnCancel.run();
            }
        }

        /**
         * Mirrors DialogLegacy.onPause: pause the web view, restore not-focusable when
         * isRunningInUnity is true, and remember the pause for onResume.
         */
        @Override
        public void onPause()
        {
            super.onPause();

            WebView gcsWebView = this.gcsWebView;
            android.webkit.WebView webView = gcsWebView != null ? gcsWebView.getView() : null;

            if (webView != null)
            {
                webView.onPause();
            }

            if (DialogHelper.isRunningInUnity() && (gcsWebView == null || !gcsWebView.settings.enableAndroidUnfocusable()))
            {
                // Under Unity, the window stays NOT_FOCUSABLE while paused
                android.app.Dialog dialog = getDialog();

                if (dialog != null)
                {
                    Window window = dialog.getWindow();

                    if (window != null)
                    {
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            }

            paused = true;
        }

        @Override
        public void onResume()
        {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }
    }

    /**
     * Tracks the navigation state of the WebView and reports it to the native side.
     */
    public class WebViewClient extends android.webkit.WebViewClient
    {
        /**
         * States are ordered so comparisons work: anything below CANCEL means only START was
         * reported. reportLoadUrlState subtracts one, so native code sees START as 0 and SUCCESS
         * as 4.
         */
        protected static final int LOAD_URL_STATE_START = 1;
        protected static final int LOAD_URL_STATE_CANCEL = 2;
        protected static final int LOAD_URL_STATE_FAILURE = 3;
        protected static final int LOAD_URL_STATE_ERROR = 4;
        protected static final int LOAD_URL_STATE_SUCCESS = 5;

        /**
         * URLs that hit an SSL error since the last finished page; onPageFinished checks its URL
         * against them and clears the set.
         */
        protected final HashSet<String> receivedSslErrorUrls = new HashSet<>();
        protected final android.webkit.WebView webView;
        protected final @Nullable WebViewAssetLoader assetLoader;
        /**
         * Set by reset through dispose; blocks all loading and reporting from this client.
         */
        protected boolean clientDisposed;
        /**
         * Last state reported for navigationCurrentLoadUrl, 0 when none; only START and CANCEL are
         * recorded here.
         */
        protected int navigationLastReportedState;
        /**
         * URL that onLoadUrl started and that has not settled yet; null means no loadUrl
         * navigation is in flight.
         */
        protected @Nullable String navigationCurrentLoadUrl;
        /**
         * A loadUrl request held back until the navigation in flight settles, when checkPageSettle
         * restarts it; only the latest one is kept.
         */
        protected @Nullable String navigationPendingLoadUrl;
        /**
         * Commit and finish flags for the current page; checkPageSettle needs both on a first pass
         * and clears them once it settles.
         */
        protected boolean receivedPageCommit;
        protected boolean receivedPageFinish;
        protected boolean receivedMainFrameErrors;
        /**
         * True when a navigation began without loadUrl, such as a page following a link; such
         * navigations are reported with the view's URL.
         */
        protected boolean navigationUserAction;

        public WebViewClient(@Nullable android.webkit.WebView view, WebViewAssetLoader loader)
        {
            webView = view;
            assetLoader = loader;
        }

        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
        {
            // Loading decisions are made in the WebResourceRequest overload
            return false;
        }

        /**
         * Blocks the navigation when native code or disposal refuses it. If a loadUrl is queued,
         * the navigation proceeds untouched; otherwise a main-frame navigation with no tracked
         * loadUrl is marked as a user action.
         */
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull android.webkit.WebView view, @NonNull WebResourceRequest request)
        {
            Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: url=" + request.getUrl().toString());

            if (!shouldLoadUrl(request.getUrl().toString()))
            {
                return true;
            }

            if (navigationPendingLoadUrl != null)
            {
                // We are already on our way to process the latest loadUrl request
                return false;
            }

            if (request.isForMainFrame() && navigationCurrentLoadUrl == null)
            {
                // Mark this as a user action
                navigationUserAction = true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // Insets are requested again at start and commit so the new page lays out against the
            // current system bars.
            view.requestApplyInsets();

            Log.d(TAG, "WebViewClient.onPageStarted: url=" + url);

            executeInjections();

            // Any start not caused by loadUrl is treated as a user action, so checkPageSettle
            // reports it with the view's URL.
            if (navigationCurrentLoadUrl == null)
            {
                navigationUserAction = true;
            }
        }

        @Override
        public void onPageCommitVisible(@NonNull android.webkit.WebView view, @NonNull String url)
        {
            super.onPageCommitVisible(view, url);

            view.requestApplyInsets();

            Log.d(TAG, "WebViewClient.onPageCommitVisible: url=" + url);

            // Injections are also attempted on start, finish and progress; the window guard makes
            // all but the first on a page no-ops.
            executeInjections();

            if (!url.equals(view.getUrl()))
            {
                // Ignore commits for child frames
                return;
            }

            // Commit plus finish is what checkPageSettle(true) waits for; whichever arrives second
            // triggers the report.
            receivedPageCommit = true;

            checkPageSettle(true);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url)
        {
            super.onPageFinished(view, url);

            Log.d(TAG, "WebViewClient.onPageFinished: url=" + url);

            executeInjections();

            receivedPageFinish = true;

            // An SSL error on the finished URL counts as a main-frame error.
            boolean hasSslError = receivedSslErrorUrls.contains(url);

            receivedSslErrorUrls.clear();

            if (hasSslError)
            {
                receivedMainFrameErrors = true;
            }

            // Normally a first pass that also needs the commit. With a queued load or an SSL error
            // it is a second pass instead, which settles on finish alone and reports errors as
            // FAILURE rather than ERROR, or, for a user navigation, reports none.
            checkPageSettle(navigationPendingLoadUrl == null && !hasSslError);
        }

        @Override
        public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            super.onReceivedHttpError(view, request, errorResponse);

            Log.d(TAG, "WebViewClient.onReceivedHttpError: url=" + request.getUrl() +
                    ", error_code=" + errorResponse.getStatusCode() +
                    ", error_msg=" + errorResponse.getReasonPhrase()
            );

            // Only main-frame errors affect the reported state; failed sub-resources are just
            // logged.
            if (request.isForMainFrame())
            {
                receivedMainFrameErrors = true;
            }
        }

        @Override
        public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error)
        {
            Log.d(TAG, "WebViewClient.onReceivedSslError: error=" + error +
                    ", error_url=" + error.getUrl()
            );

            // Recorded before super, whose default handling cancels the request; onPageFinished
            // uses the record to mark the page as failed.
            receivedSslErrorUrls.add(error.getUrl());

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(@NonNull android.webkit.WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error)
        {
            super.onReceivedError(view, request, error);

            Log.d(TAG, "WebViewClient.onReceivedError (new): url=" + request.getUrl().toString() +
                    ", error_code=" + error.getErrorCode() +
                    ", error_msg=" + error.getDescription() +
                    ", req_url=" + request.getUrl().toString()
            );

            if (request.isForMainFrame())
            {
                receivedMainFrameErrors = true;
            }
        }

        /**
         * Not a WebViewClient callback; WebChromeClient.onProgressChanged forwards here so
         * injections are attempted on every progress step.
         */
        public void onLoadProgressChanged(android.webkit.WebView view, int progress)
        {
            Log.d(TAG, "WebViewClient.onLoadProgressChanged: progress=" + progress);

            executeInjections();
        }

        /**
         * Older overload: serves bundled assets when the loader matches the URL and falls back to
         * the default otherwise.
         */
        public @Nullable WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url)
        {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (old): url=" + url);

            WebResourceResponse response = assetLoader != null ? assetLoader.shouldInterceptRequest(Uri.parse(url)) : null;

            if (response != null)
            {
                // Forces text/javascript for .js files served from assets, whatever type the
                // loader set.
                if (url.endsWith(".js"))
                {
                    response.setMimeType("text/javascript");
                }
            }

            return response != null ? response : super.shouldInterceptRequest(view, url);
        }

        @Override
        public @Nullable WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request)
        {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (new): url=" + request.getUrl().toString() +
                    ", isForMainFrame=" + request.isForMainFrame()
            );

            WebResourceResponse response = assetLoader != null ? assetLoader.shouldInterceptRequest(request.getUrl()) : null;

            if (response != null)
            {
                // Checks the path rather than the full URL, so a query string after '.js' does not
                // prevent the override.
                if (request.getUrl().getPath().endsWith(".js"))
                {
                    response.setMimeType("text/javascript");
                }
            }

            return response != null ? response : super.shouldInterceptRequest(view, request);
        }

        /**
         * Entry point for every loadUrl. If a loadUrl is in flight, the new URL replaces any
         * queued one, loading stops and CANCEL is reported once for the old URL; if a user
         * navigation is in flight, the URL is queued and loading stopped without a report.
         * Otherwise it becomes the current load: START is reported and the view starts loading.
         */
        public void onLoadUrl(String url)
        {
            Log.d(TAG, "WebViewClient.onLoadUrl: url=" + url);

            if (navigationCurrentLoadUrl != null)
            {
                navigationPendingLoadUrl = url;
                // view is the outer wrapper's field, the same WebView the client was built with.
                view.stopLoading();

                // Only START is below CANCEL, so with A loading, loadUrl(B) reports CANCEL for A
                // and queues B, and a following loadUrl(C) just replaces B with C.
                if (navigationLastReportedState < LOAD_URL_STATE_CANCEL)
                {
                    String urlCopy = navigationCurrentLoadUrl;
                    navigationLastReportedState = LOAD_URL_STATE_CANCEL;
                    reportLoadUrlState(urlCopy, LOAD_URL_STATE_CANCEL);
                }

                return;
            }

            if (navigationUserAction)
            {
                navigationPendingLoadUrl = url;
                view.stopLoading();
                return;
            }

            navigationCurrentLoadUrl = url;
            navigationLastReportedState = LOAD_URL_STATE_START;
            reportLoadUrlState(url, LOAD_URL_STATE_START);
            view.loadUrl(url);
        }

        public void dispose()
        {
            clientDisposed = true;
        }

        @Override
        public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail)
        {
            Log.d(TAG, "WebViewClient.onRenderProcessGone: did_crash=" +
                    (detail != null && detail.didCrash())
            );

            // The loss of the current view's renderer, by a crash or by the system reclaiming
            // memory, is handled. reset() drops and destroys that view so the next loadUrl builds
            // a new one, and returning true keeps the app process from being killed. Every other
            // case goes to super.
            if (view == WebView.this.view && detail != null)
            {
                reset();
                return true;
            }
            else
            {
                return super.onRenderProcessGone(view, detail);
            }
        }

        /**
         * Emits the final state for the navigation in flight once it settles, then resets all
         * per-navigation state and starts any queued load. Worked case: loadUrl reports START;
         * commit calls with true but finish is missing, so it returns; finish calls again with
         * true, both flags are set, there are no errors, so SUCCESS goes out and a queued URL, if
         * any, starts.
         */
        public void checkPageSettle(boolean firstPass)
        {
            // && binds tighter: returns when the page has not finished, or on a first pass when it
            // has not committed.
            if (!receivedPageFinish || !receivedPageCommit && firstPass)
            {
                return;
            }

            if (navigationLastReportedState < LOAD_URL_STATE_FAILURE)
            {
                if (navigationCurrentLoadUrl != null)
                {
                    // A cancelled load gets no final report; its cancellation was the report.
                    if (navigationLastReportedState != LOAD_URL_STATE_CANCEL)
                    {
                        if (receivedMainFrameErrors)
                        {
                            reportLoadUrlState(navigationCurrentLoadUrl, firstPass ? LOAD_URL_STATE_ERROR : LOAD_URL_STATE_FAILURE);
                        }
                        else
                        {
                            reportLoadUrlState(navigationCurrentLoadUrl, LOAD_URL_STATE_SUCCESS);
                        }
                    }
                }
                else if (navigationUserAction && navigationPendingLoadUrl == null)
                {
                    // A user navigation is reported only when nothing is queued behind it, and
                    // with errors only a first pass reports ERROR.
                    if (receivedMainFrameErrors)
                    {
                        if (firstPass)
                        {
                            reportLoadUrlState(view.getUrl(), LOAD_URL_STATE_ERROR);
                        }
                    }
                    else
                    {
                        reportLoadUrlState(view.getUrl(), LOAD_URL_STATE_SUCCESS);
                    }
                }
            }

            // Cleared on every settle, reported or not, so the next navigation starts from
            // scratch.
            receivedMainFrameErrors = false;
            receivedPageCommit = false;
            receivedPageFinish = false;
            navigationUserAction = false;
            navigationCurrentLoadUrl = null;
            receivedSslErrorUrls.clear();
            navigationLastReportedState = 0;

            // If we have some pending work to do, restart it
            if (navigationPendingLoadUrl != null)
            {
                // Cleared before calling onLoadUrl; with navigationCurrentLoadUrl and the user
                // flag now reset, the queued URL starts straight away.
                String urlCopy = navigationPendingLoadUrl;
                navigationPendingLoadUrl = null;
                onLoadUrl(urlCopy);
            }
        }

        /**
         * Evaluated only once the view has a URL; the script guards itself against repeats.
         */
        public void executeInjections()
        {
            if (view.getUrl() != null)
            {
                view.evaluateJavascript(injectionsScript, null);
            }
        }

        /**
         * Decides loading for each navigation: false after this client or the wrapper is disposed,
         * otherwise the native answer.
         */
        public boolean shouldLoadUrl(String url)
        {
            if (clientDisposed)
            {
                // Don't load anything
                return false;
            }

            synchronized (WebView.this)
            {
                return !disposed && onInterceptRequest(cppWebView, url);
            }
        }

        /**
         * Dropped once the client is disposed; the disposed check inside the runnable covers
         * disposal of the wrapper after posting.
         */
        public void reportLoadUrlState(final String url, final int state)
        {
            if (clientDisposed)
            {
                // Nothing to do anymore
                return;
            }

            Utils.RunOnMainThread(new Runnable()
            {
                public void run()
                {
                    if (disposed)
                    {
                        return;
                    }

                    onLoadUrlState(cppWebView, url, state - 1);
                }
            });
        }
    }

    // Logs page console output, supplies a blank video poster, and forwards progress to the
    // current client.
    public class WebChromeClient extends android.webkit.WebChromeClient {

        /**
         * A 10 by 10 ARGB bitmap returned as the default poster for video elements.
         */
        private Bitmap defaultPoster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster()
        {
            return defaultPoster;
        }


        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            Log.d(TAG, consoleMessage.message() + " -- From line " +
                    consoleMessage.lineNumber() + " of " +
                    consoleMessage.sourceId() );

            // true marks the message as handled so it is logged only here.
            return true;
        }

        public void onProgressChanged(android.webkit.WebView view, int progress)
        {
            // Read once into a local because reset sets the field to null.
            WebViewClient webViewClient = WebView.this.webViewClient;

            if (webViewClient != null)
            {
                webViewClient.onLoadProgressChanged(view, progress);
            }
        }
    }

    public interface IKeyboardListener
    {
        void onKeyboardVisibilityChange(boolean KeyboardVisible);
    }

    // Detects the soft keyboard from layout changes of the activity's content root: when the
    // visible frame is shorter than the root view by more than 100 dp, the keyboard counts as
    // visible, and listeners hear only changes of that state.
    public static class KeyboardHelper
    {
        final float KEYBOARD_VISIBLE_THRESHOLD_IN_DP = 100;

        Activity activity;

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

        ArrayList<IKeyboardListener> listeners;

        public KeyboardHelper(Activity activity)
        {
            this.activity = activity;
            listeners = new ArrayList<>();
            int softInputMode = activity.getWindow().getAttributes().softInputMode;
            // Registers at construction; dispose must be called to remove the listener, as
            // DialogLegacy.onDestroy does.
            registerViewObserver(activity);
        }

        public void dispose()
        {
            unregisterViewObserver(activity);
        }

        /**
         * Duplicates are ignored, so a listener is notified once per change.
         */
        public void addListener(IKeyboardListener listener)
        {
            if (!listeners.contains(listener))
            {
                listeners.add(listener);

            }
        }


        public void removeListener(IKeyboardListener listener)
        {
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
            }
        }

        private void registerViewObserver(Activity activity)
        {
            // Uses the first child of the activity's content frame; unregisterViewObserver looks
            // it up again and relies on getting the same view.
            final View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {

                private final Rect rect = new Rect();
                private boolean oldVisibilityState = false;
                private final int visibleThreshold = convertDpToPixels(activity, KEYBOARD_VISIBLE_THRESHOLD_IN_DP);

                @Override
                public void onGlobalLayout()
                {
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // Worked case at 480 dpi: the threshold is 300 px, and a root height of 2400
                    // with a visible frame of 1500 gives 900, so the keyboard counts as visible.
                    int heightDiff = rootView.getRootView().getHeight() - rect.height();
                    boolean newVisibilityState = heightDiff > visibleThreshold;
                    if (newVisibilityState != oldVisibilityState)
                    {
                        notifyListeners(newVisibilityState);
                        oldVisibilityState = newVisibilityState;
                    }
                }
            };

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void unregisterViewObserver(Activity activity)
        {
            final View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void notifyListeners(boolean isVisible)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                listeners.get(i).onKeyboardVisibilityChange(isVisible);
            }
        }

        /**
         * Scales by densityDpi over 160 and rounds: 100 dp at 420 dpi is 262.5, which rounds to
         * 263 px.
         */
        public static int convertDpToPixels(Activity activity, float dp)
        {
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            return Math.round(dp * (metrics.densityDpi / 160.0f));
        }
    }

}
