/*
 * Gives page JavaScript a file URI for the RSU-Bold font, preferring a copy in the app's cache
 * directory and otherwise the one bundled under the Fonts asset folder.
 */
package net.mivofen.common.jsinterface;

import android.webkit.JavascriptInterface;

import java.io.File;

import net.mivofen.common.OOMainActivity;

public class WebFont {
    private static final String FONT_NAME = "/RSU-Bold.ttf";

    @JavascriptInterface
    public String getUri() {
        File file = new File(OOMainActivity.getActivity().getCacheDir().getAbsolutePath() + FONT_NAME);
        if (file.exists()) {
            return "file://" + file.toString();
        } else {
            return "file:///android_asset/Fonts" + FONT_NAME;
        }
    }
}
