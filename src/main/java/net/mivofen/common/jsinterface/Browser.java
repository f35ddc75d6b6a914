package net.mivofen.common.jsinterface;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;

/**
 * Opens a URL outside the app, in the device's browser.
 */
public class Browser {

    @JavascriptInterface
    public void show(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        OOMainActivity.getActivity().startActivity(intent);
    }
}
