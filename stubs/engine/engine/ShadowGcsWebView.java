package engine;

import com.obvovel.gcs.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for gcs.WebView's natives; it declines every navigation that the page starts. */
@Implements(WebView.class)
public class ShadowGcsWebView
{
	@Implementation protected static WebView getWebView(long cppWebView) { Engine.log("WebView.getWebView", cppWebView); return null; }
	@Implementation protected static void onMessageReceived(long cppWebView, String bindingString) { Engine.log("WebView.onMessageReceived", cppWebView, bindingString); }
	@Implementation protected static void onEvalResult(long cppWebView, int callbackId, String result) { Engine.log("WebView.onEvalResult", cppWebView, callbackId, result); }
	@Implementation protected static void onShownStateChange(long cppWebView, boolean isShown) { Engine.log("WebView.onShownStateChange", cppWebView, isShown); }
	@Implementation protected static void onGetUrlResult(long cppWebView, int callbackId, String result) { Engine.log("WebView.onGetUrlResult", cppWebView, callbackId, result); }
	@Implementation protected static boolean onInterceptRequest(long cppWebView, String url) { Engine.log("WebView.onInterceptRequest", cppWebView, url); return false; }
	@Implementation protected static void onLoadUrlState(long cppWebView, String url, int state) { Engine.log("WebView.onLoadUrlState", cppWebView, url, state); }
}
