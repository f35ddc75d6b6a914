/*
 * Keeps one app-wide WebView inside a full-screen layout and serves as the bridge between native
 * code and that view. initOOWebView must run first, because it creates the layout that
 * displayWebView fills with a newly configured WebView. updateURL and loadUrl send each URL to the
 * WebView, to an external browser, or to the native invokeNative hook. The private client feeds
 * page events back to the native side through callbackLoadFinish and drives the activity's
 * progress dialog. State such as the current view, the pending cookie and the skip-progress flag
 * lives on the single shared instance.
 */
package net.mivofen.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import net.mivofen.common.jsinterface.Browser;
import net.mivofen.common.jsinterface.ClipBoard;
import net.mivofen.common.jsinterface.InputDialog;
import net.mivofen.common.jsinterface.WebFont;
import net.mivofen.common.utils.LogUtil;

public class OOWebView {
	
	private static final String TAG = OOWebView.class.getSimpleName();
	/**
	 * Eagerly built singleton; the private constructor leaves getInstance as the only way to reach
	 * it.
	 */
	private static final OOWebView OOWEBVIEW = new OOWebView();
	/**
	 * Values of the mode argument to updateURL; only MODE_OTHERAPP, MODE_JELLY_BEAN and
	 * MODE_DETAIL_RESOURCE change its behaviour, while the other modes load the URL unchanged.
	 */
	private static final int MODE_BROWSER = 0;
	private static final int MODE_DETAIL = 1;
	private static final int MODE_OTHERAPP = 2;
	private static final int MODE_JELLY_BEAN = 3;
	private static final int MODE_DETAIL_RESOURCE = 4;
	
	// when set, the next page start does not show the progress dialog
	boolean isSkipProgress = false;
	
	private LinearLayout webLayout = null;
	private WebView webView = null;
	/**
	 * Set by setCookie; while true, loadUrl offers cookieString to each URL it loads.
	 */
	private boolean cookieSettingFlg = false;
	private String cookieString = null;
	
	private OOWebView(){
		
	}
	
	public static OOWebView getInstance(){
		return OOWEBVIEW;
	}
	
	/**
	 * Adds the container that holds every WebView later created, and clears all stored cookies so
	 * each session starts with none.
	 */
	public void initOOWebView(){
		OOMainActivity activity = OOMainActivity.getActivity();
		webLayout = new LinearLayout(activity);
		activity.addContentView(webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// cookie
		CookieSyncManager.createInstance(activity);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
	}
	
	public void setCookie(String name, String value, String domain){
		LogUtil.d(TAG, LogUtil.getMethodName(), " name=", name, " value=", value, " domain=", domain);
		// For example, name "sid", value "abc" and domain "d" give "sid=abc; domain=d;"; the
		// string is applied later by loadUrl, not here.
		this.cookieString = name + "=" + value + "; domain="+ domain + ";";
		this.cookieSettingFlg = true;
	}
	
	/**
	 * displays the webview at the position specified.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	@SuppressLint("NewApi")
	public void displayWebView(final int x, final int y, final int width, final int height){
		LogUtil.d(TAG, LogUtil.getMethodName());
		// Makes the first onPageStarted after this call skip the progress dialog; onPageStarted
		// resets the flag.
		isSkipProgress = true;
		final OOMainActivity activity = OOMainActivity.getActivity();
		final Runnable runnable = new Runnable() {
			@Override
			@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
			public void run() {
				// Destroys any earlier view first, so at most one WebView sits in webLayout.
				removeWebViewInner();
				
				LogUtil.d(TAG, LogUtil.getMethodName(), ":run");
				CookieManager.getInstance().removeAllCookie();
				webView = new WebView(activity);
				// add javascript interface.
				webView.addJavascriptInterface(new InputDialog(activity), InputDialog.class.getSimpleName());
				webView.addJavascriptInterface(new Browser(), Browser.class.getSimpleName());
				webView.addJavascriptInterface(new ClipBoard(), ClipBoard.class.getSimpleName());
				webView.addJavascriptInterface(new WebFont(), WebFont.class.getSimpleName());
				
				// set up.
				webLayout.addView(webView);
				// Hides the view until a caller shows it; webView is already assigned here, so the
				// null check in setVisible passes and another hide is posted.
				setVisible(false);
				// The cast holds because webLayout is a LinearLayout, so addView gave the child
				// LinearLayout parameters; the margins place the view at x, y.
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
				linearParams.leftMargin = x;
				linearParams.topMargin = y;
				linearParams.width = width;
				linearParams.height = height;
				webView.setLayoutParams(linearParams);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				WebSettings settings = webView.getSettings();
				webView.setBackgroundColor(0xffffffff);
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				settings.setAppCacheEnabled(false);
				settings.setDefaultTextEncodingName("UTF-8");
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				settings.setJavaScriptEnabled(true);
				
				settings.setBuiltInZoomControls(false);
				settings.setSupportZoom(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
				}
				
				// All page events, including navigation, pass through OOWebViewClient from here
				// on.
				webView.setWebViewClient(new OOWebViewClient());// add webviewclient
				// prepare to use.
				webView.setActivated(true);
				webView.setFocusableInTouchMode(true);
				// Inside the anonymous Runnable, this is the runnable itself, so this wakes the
				// caller waiting on that same monitor below.
				synchronized (this) {
					notify();
				}
			}
		};
		// The caller holds the runnable's monitor while posting it, so the UI thread cannot reach
		// notify until wait releases that monitor; a caller off the UI thread thus returns only
		// once the view is built.
		synchronized (runnable) {
			activity.runOnUiThread(runnable);
			try {
				runnable.wait();
			} catch (InterruptedException e) {
				LogUtil.e(TAG, LogUtil.getMethodName(), e);
			}
		}
	}
	
	/**
	 * call back to native interface when webpage is finished loading.
	 */
	private void webViewFinish(){
		// Runs both after a page finishes and after a load error, so the native side hears back in
		// either case.
		CookieSyncManager.getInstance().stopSync();
		callbackLoadFinish();
	}
	
	public native void callbackLoadFinish();
	public native void callbackStatus(int status);
	
	/**
	 * scheme processing.
	 * @param scheme_url
	 * @param stead_url
	 * @param checkapk_name
	 */
	public void updateURLScheme(String scheme_url, String stead_url, String checkapk_name){
		OOMainActivity activity = OOMainActivity.getActivity();
		Context context = activity.getApplicationContext();
		PackageManager pkgrMgr = context.getPackageManager();
		Intent launchIntent = pkgrMgr.getLaunchIntentForPackage(checkapk_name);
		// A launch intent exists only when the package is installed; then the scheme URL is
		// opened, otherwise the fallback URL.
		String uri = (launchIntent == null ? stead_url : scheme_url);
		new Browser().show(uri);
	}
	
	/**
	 * processing when URL change.
	 * @param url
	 * @param mode
	 */
	public void updateURL( final String url , int mode ){
		
		final OOMainActivity activity = OOMainActivity.getActivity();
		// MODE_JELLY_BEAN sends the URL to the external browser only on API 16 or 17; on other
		// versions it loads in the WebView like any other mode.
		if( mode == MODE_OTHERAPP || ( mode == MODE_JELLY_BEAN && isJellyBean() ) ){
			new Browser().show(url);
		} else {
			String mode_url = url ;
			if(mode == MODE_DETAIL_RESOURCE) {
				mode_url = "file:///android_asset/" + url;
			}
			final String mainUrl = mode_url ;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(TAG, "updateURL", "run ",  mainUrl);
					loadUrl(webView, mainUrl);
					LogUtil.d(TAG, "updateURL:", "call");
				}
			});
		}
	}
	
	public boolean loadUrl(WebView view, String url) {
		boolean loadFlg = false;
		if(url.startsWith("native://")){
			invokeNative(url.substring("native://".length()));
		} else {
			if ( cookieSettingFlg ) {
				CookieManager cookieManager = CookieManager.getInstance();
				// set cookie string.
				if(TextUtils.isEmpty(cookieManager.getCookie(url))) {
					cookieManager.setCookie(url, this.cookieString);
				}
				CookieSyncManager.getInstance().sync();
				LogUtil.d(TAG, "setting cookie:", cookieManager.getCookie(url));
			}
			view.loadUrl(url);
			loadFlg = true;
		}
		// True means the view was asked to load the URL; shouldOverrideUrlLoading uses this to
		// choose its own return value.
		return loadFlg;
	}
	
	/** remove webview */
	public void removeWebView(){
		if (webView != null) {
			OOMainActivity activity = OOMainActivity.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeWebViewInner();
					LogUtil.d(TAG, LogUtil.getMethodName(), "call");
				}
			});
		}
	}
	
	/**
	 * Must run on the UI thread; the interface names removed match those added in displayWebView.
	 */
	private void removeWebViewInner(){
		if (webView != null) {
			webView.removeAllViews();
			webView.stopLoading();
			webView.clearAnimation();
			webView.clearFocus();
			webView.setWebViewClient(null);
			webView.clearHistory();
			webView.destroyDrawingCache();
			// unregister javascript interface
			webView.removeJavascriptInterface(InputDialog.class.getSimpleName());
			webView.removeJavascriptInterface(Browser.class.getSimpleName());
			webView.removeJavascriptInterface(ClipBoard.class.getSimpleName());
			webView.removeJavascriptInterface(WebFont.class.getSimpleName());
			webView.destroy();
			// Clearing the field makes isShow false and turns later removeWebView and setVisible
			// calls into no-ops.
			webView = null;
			webLayout.removeAllViews();
		}
	}
	
	public WebView getView(){
		return this.webView;
	}
	
	/** just wrapper */
	public void back(){
		// The checks keep goBack and goForward from acting at either end of the history.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}
	/** just wrapper */
	public void forward(){
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}
	/** just wrapper */
	public void reload(){
		webView.reload();
	}
	/** just wrapper */
	public void stopLoading(){
		webView.stopLoading();
	}
	
	public static boolean isShow(){
		return getInstance().webView != null;
	}
	
	/**
	 * JELLY_BEAN device.
	 * @return
	 */
	public static boolean isJellyBean(){
		// API levels 16 and 17 are the JELLY_BEAN and JELLY_BEAN_MR1 releases.
		return Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 ;
	}
	
	/**
	 * Set webview visibility.
	 *
	 * @param visibleFlg
	 */
	public void setVisible(final boolean visibleFlg) {
		if (webView != null) {
			OOMainActivity activity = OOMainActivity.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (visibleFlg) {
						webView.setVisibility(View.VISIBLE);
					} else {
						webView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	public void setBackgroundTransparent(final boolean transFlg) {
			OOMainActivity activity = OOMainActivity.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (transFlg) {
						// ARGB 0x00000000 is fully transparent; 0xffffffff is the opaque white
						// that displayWebView sets by default.
						webView.setBackgroundColor(0x00000000);
					} else {
						webView.setBackgroundColor(0xffffffff);
					}
				}
			});
	}
	
	public native void invokeNative(String method);
	
	/** appsFlyer tracking. */
	public void AppsFlyerTrack(String event, String value) {	
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// The single value is wrapped in a map under the key "value", the form trackEvent takes.
		eventValue.put("value", value);
		AppsFlyerLib.getInstance().trackEvent(OOMainActivity.getContext(), event, eventValue);
	}
	
	/** smartbeat. */
	public void SmartBeatSetID(int idx){

	}
		
	public void SetLocalNotification(String message, int t, String key){
		
	}
	public void CancelLocalNotification(String key){
		
	}

	/**
	 * WebViewClient for OOWebView.
	 */
	private class OOWebViewClient extends WebViewClient {
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			LogUtil.d(TAG, LogUtil.getMethodName());
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;
			LogUtil.d(TAG, LogUtil.getMethodName());
			LogUtil.d(TAG, url);
			Uri uri = Uri.parse(url);
			// when scheme begin with "browser", change mode.
			if (uri.getScheme().equals("browser")) {
				if (uri.getHost().equals("show")) {
					updateURL(uri.getPath().substring(1), MODE_OTHERAPP);
				}
			} else if( loadUrl(view, url) ) {
				// The URL was already handed to view.loadUrl, so the result comes from the base
				// WebViewClient.
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			
			return ret;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.d(TAG, LogUtil.getMethodName());
			// Shows the dialog for every page start except the first one after displayWebView,
			// which set the flag.
			if(!isSkipProgress) {
				OOMainActivity.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OOMainActivity activity = OOMainActivity.getActivity();
						activity.showProgressDialog();
					}
				});
			}
			isSkipProgress = false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtil.d(TAG, LogUtil.getMethodName());
			CookieManager cookieManager = CookieManager.getInstance();
			// Logs "null" when no cookie is stored for the URL, since getCookie can return null.
			String cookieString = cookieManager.getCookie(url) == null ? "null" : cookieManager.getCookie(url);
			LogUtil.d(TAG, "setting cookie:", cookieString);
			webViewFinish();
			OOMainActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OOMainActivity activity = OOMainActivity.getActivity();
					// Dismisses the dialog that onPageStarted showed; onReceivedError does the
					// same, so a failed load does not leave it on screen.
					activity.dismissProgressDialog();
				}
			});
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.d(TAG, "onReceivedError errorcode:" + errorCode);
			webViewFinish();
			OOMainActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OOMainActivity activity = OOMainActivity.getActivity();
					activity.dismissProgressDialog();
				}
			});
		}
	}
}
