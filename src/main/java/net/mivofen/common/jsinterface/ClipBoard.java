/*
 * Copies text handed over by page JavaScript to the system clipboard as a plain-text clip labelled
 * "text", using the running activity to reach the clipboard service.
 */
package net.mivofen.common.jsinterface;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;

/**
 * Puts the page's text on the clipboard.
 */
public class ClipBoard {

    @JavascriptInterface
    public void setText(String text) {
        ClipboardManager clipboard = (ClipboardManager) OOMainActivity.getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting the primary clip replaces whatever clip was there before.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
