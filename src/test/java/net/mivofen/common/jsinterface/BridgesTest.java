/*
 * Displays the shared web view before each test, takes the JavaScript interfaces registered on it
 * by name and calls them as a page would. The InputDialog tests fill in the edit field, press its
 * buttons and read back the javascript: URL that the dialog loads into the view to carry the text
 * to a page function. The @After step removes the view, so each test starts with a fresh one.
 */
package net.mivofen.common.jsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mirovan.senkokuasukasea.GameTestBase;

import net.mivofen.common.OOWebView;
import net.mivofen.mivofen_native_2d_lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 8: the JavaScript bridges on the web view, and the input dialog's rules. */
public class BridgesTest extends GameTestBase {

	private WebView view;
	private InputDialog dialog;

	@Before
	public void displayWebView() throws Exception {
		fromNativeThread(() -> OOWebView.getInstance().displayWebView(0, 0, 320, 480));
		view = OOWebView.getInstance().getView();
		// The dialog is the object registered under the name InputDialog, and its views are found
		// by the library's resource ids.
		dialog = (InputDialog) shadowOf(view).getJavascriptInterface("InputDialog");
	}

	@After
	public void removeWebView() throws Exception {
		fromNativeThread(() -> OOWebView.getInstance().removeWebView());
	}

	private EditText edit() {
		return dialog.findViewById(R.id.edittext);
	}

	/**
	 * Pressing the positive button sends the text to the page, and the result is read as the last
	 * URL the view loaded.
	 */
	private String send(String text) {
		edit().setText(text);
		dialog.findViewById(R.id.positive_button).performClick();
		idle();
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void pageCallsTheBridges() throws Exception {
		fromNativeThread(() -> dialog.show("Comment", 20));
		assertTrue(dialog.isShowing());
		assertEquals("Comment", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// Without a function name the text goes to getComment, quoted as a JavaScript string, and
		// the dialog closes.
		assertEquals("javascript:getComment('Good game');", send("Good game"));
		assertFalse(dialog.isShowing());

		Browser browser = (Browser) shadowOf(view).getJavascriptInterface("Browser");
		fromNativeThread(() -> browser.show("https://game.example/guide"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://game.example/guide", opened.getDataString());

		ClipBoard clipBoard = (ClipBoard) shadowOf(view).getJavascriptInterface("ClipBoard");
		fromNativeThread(() -> clipBoard.setText("INVITE-42"));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		WebFont webFont = (WebFont) shadowOf(view).getJavascriptInterface("WebFont");
		// WebFont gives the page the URL of a font file in the app's assets.
		assertEquals("file:///android_asset/Fonts/RSU-Bold.ttf", fromNativeThread(() -> webFont.getUri()));
	}

	@Test
	public void counterShowsTheCharactersLeftAndTheLimitCutsTheText() throws Exception {
		fromNativeThread(() -> dialog.show("Name", 5, "OK"));
		TextView number = dialog.findViewById(R.id.number);
		// The counter starts at the limit, and the hint text carries the same limit.
		assertEquals("5", number.getText().toString());
		assertEquals("最大5文字以内", edit().getHint().toString());

		edit().setText("ab");
		idle();
		// The counter shows the characters left: 5 minus 2 gives 3.
		assertEquals("3", number.getText().toString());
		edit().setText("abcdefgh");
		idle();
		// Input past the limit is cut to its first 5 characters, which leaves 0.
		assertEquals("abcde", edit().getText().toString());
		assertEquals("0", number.getText().toString());
	}

	@Test
	public void textIsEscapedForTheDefaultAndANamedFunction() throws Exception {
		fromNativeThread(() -> dialog.show("Comment", 0));
		// A limit of 0 cuts nothing. The quote, backslash and newline are each escaped: the Java
		// text it's C:\ok, then a newline, then next reaches the page as 'it\'s C:\\ok\nnext'.
		assertEquals("javascript:getComment('it\\'s C:\\\\ok\\nnext');", send("it's C:\\ok\nnext"));

		// The fourth argument names the page function, and a null third argument is accepted.
		fromNativeThread(() -> dialog.show("Comment", 0, null, "setName"));
		assertEquals("javascript:setName('a\\'b');", send("a'b"));
	}

	@Test
	public void closeButtonAndBackKeyDismiss() throws Exception {
		fromNativeThread(() -> dialog.show("Comment", 0));
		dialog.findViewById(R.id.close_button).performClick();
		idle();
		assertFalse(dialog.isShowing());

		fromNativeThread(() -> dialog.show("Comment", 0));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(dialog.isShowing());
		// Neither way of closing sends the text, because the view has loaded no URL.
		assertNull(shadowOf(view).getLastLoadedUrl());
	}
}
