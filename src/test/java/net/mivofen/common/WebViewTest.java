/*
 * Exercises the OOWebView singleton the way the native side does: display, visibility, background,
 * URL modes, reload, tracking and removal, each from a worker thread through fromNativeThread.
 * Other tests call the view's loadUrl and its WebViewClient directly, checking link schemes,
 * cookies, the loading dialog, finish reports and the back key. Each test displays the view
 * afresh, and the @After step removes it, because the instance is shared.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirovan.senkokuasukasea.GameTestBase;

import java.util.Arrays;

import net.mivofen.nativelib.ShadowOOWebView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 7: the web view the native side drives, and the rules of its pages and links. */
public class WebViewTest extends GameTestBase {

	/**
	 * The shared instance, and getView returns the WebView that displayWebView created.
	 */
	private final OOWebView web = OOWebView.getInstance();

	private WebView display() throws Exception {
		// Position 10,20 and size 300 by 400, of which only the width is checked.
		fromNativeThread(() -> web.displayWebView(10, 20, 300, 400));
		return web.getView();
	}

	private String browserUrl() {
		// Reads the next activity the app started, requires a VIEW intent and returns its URL.
		// Each call consumes one started activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@After
	public void removeWebView() throws Exception {
		// Removing the view after each test keeps a shown view from carrying into the next one.
		fromNativeThread(() -> web.removeWebView());
	}

	@Test
	public void nativeSideDrivesTheWebView() throws Exception {
		WebView view = display();
		assertTrue(OOWebView.isShow());
		assertEquals(300, view.getLayoutParams().width);
		// A newly displayed view is laid out but stays GONE until setVisible(true).
		assertEquals(View.GONE, view.getVisibility());
		// an https page loads no plain http script or other content
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

		fromNativeThread(() -> web.setVisible(true));
		fromNativeThread(() -> web.setBackgroundTransparent(true));
		fromNativeThread(() -> web.updateURL("https://game.example/news", 0));
		assertEquals(View.VISIBLE, view.getVisibility());
		// A transparent background reads as colour 0.
		assertEquals(0, shadowOf(view).getBackgroundColor());
		assertEquals("https://game.example/news", shadowOf(view).getLastLoadedUrl());

		fromNativeThread(() -> web.updateURL("help/index.html", 4));
		assertEquals("file:///android_asset/help/index.html", shadowOf(view).getLastLoadedUrl());
		// Mode 2 does not load the page in the view; the URL opens in the browser instead.
		fromNativeThread(() -> web.updateURL("https://shop.example/", 2));
		assertEquals("https://shop.example/", browserUrl());
		// The package in the third argument is not installed, so the fallback web URL opens in the
		// browser.
		fromNativeThread(() -> web.updateURLScheme("game://open", "https://store.example/app", "com.example.missing"));
		assertEquals("https://store.example/app", browserUrl());

		fromNativeThread(() -> web.reload());
		fromNativeThread(() -> web.stopLoading());
		// The reload is counted once, and the stopLoading after it leaves the count unchanged.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		fromNativeThread(() -> web.AppsFlyerTrack("tutorial", "done"));
		// The tracking call is checked through its log line under that tag, which starts with the
		// event name.
		assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.startsWith("trackEvent tutorial")));

		fromNativeThread(() -> web.removeWebView());
		assertFalse(OOWebView.isShow());
		// Removal destroys the WebView and makes isShow false.
		assertTrue(shadowOf(view).wasDestroyCalled());
	}

	@Test
	public void nativeLinksGoToTheNativeSideAndCookiesAreSet() throws Exception {
		WebView view = display();

		// A native: link is not loaded. loadUrl returns false and passes the part after the
		// scheme, here openShop, to the native side as a method name.
		assertFalse(web.loadUrl(view, "native://openShop"));
		assertEquals(Arrays.asList("openShop"), ShadowOOWebView.invokedMethods);
		assertNull(shadowOf(view).getLastLoadedUrl());

		// A cookie set for the domain is present when a page of that domain loads, and an https
		// link loads in the view, returning true.
		web.setCookie("sid", "abc", "game.example");
		assertTrue(web.loadUrl(view, "https://game.example/mypage"));
		assertTrue(CookieManager.getInstance().getCookie("https://game.example/mypage").contains("sid=abc"));
		assertEquals("https://game.example/mypage", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void browserLinksOpenOutside() throws Exception {
		WebView view = display();
		WebViewClient client = shadowOf(view).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(view, "browser://show/https://shop.example/item"));
		assertEquals("https://shop.example/item", browserUrl());
	}

	@Test
	public void pageLoadsShowTheProgressDialogAndReportTheFinish() throws Exception {
		WebView view = display();
		WebViewClient client = shadowOf(view).getWebViewClient();

		// the first page after display shows no dialog
		client.onPageStarted(view, "https://game.example/a", null);
		assertNull(ShadowDialog.getLatestDialog());
		// The second page start shows a ProgressDialog, which the finish of that page dismisses.
		client.onPageStarted(view, "https://game.example/b", null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		client.onPageFinished(view, "https://game.example/b");
		assertFalse(dialog.isShowing());
		// A load error is also reported to the native side as a finish, so there are two reports:
		// one for page b and one for the error.
		client.onReceivedError(view, -2, "host lookup", "https://game.example/c");
		assertEquals(2, ShadowOOWebView.loadFinishCount);
	}

	@Test
	public void backKeyStepsBackThroughThePages() throws Exception {
		WebView view = display();
		// Two history entries give exactly one step back.
		shadowOf(view).pushEntryToHistory("https://game.example/a");
		shadowOf(view).pushEntryToHistory("https://game.example/b");

		// While the web view is shown, the back key goes to it first.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals("https://game.example/a", view.getUrl());
		assertFalse(view.canGoBack());
		// at the first page the key goes on to the game's view, and the page stays
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("https://game.example/a", view.getUrl());
		// The view stays shown after the back key passes on.
		assertTrue(OOWebView.isShow());
	}
}
