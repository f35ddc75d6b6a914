/*
 * Lets page JavaScript open a styled text-entry dialog and get the typed text back as a call to a
 * JavaScript function. Each show overload leads into the four-argument one, which rebuilds the
 * layout on the UI thread and applies the asset font. When the character count is nonzero, it also
 * caps the input length and shows a live remaining-character counter. The positive button builds a
 * javascript: URL that calls the stored method name with the escaped text, loads it into the
 * shared OOWebView's view and closes; the close button and the back key only close. show sets
 * displayNumber and methodName, and the later callbacks read them.
 */
package net.mivofen.common.jsinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;
import net.mivofen.mivofen_native_2d_lib.R;

public class InputDialog extends Dialog implements DialogInterface.OnKeyListener, android.view.View.OnClickListener, TextWatcher {
    private static final String FONT_NAME = "fonts/DFKyoGeki-W7-90pv-RKSJ-H.ttf";
    private static final String DEFAULT_METHOD_NAME = "getComment";
    /**
     * Character limit for the current dialog; 0 means no limit, which hides the counter and skips
     * the hint and the length filter.
     */
    private int displayNumber = 0;
    /**
     * JavaScript function the positive button calls; every show sets it, falling back to
     * getComment when no name is given.
     */
    private String methodName;

    public InputDialog(Context context) {
        super(context);
    }

    @JavascriptInterface
    public void show(final String title, final int count) {
        // Passes null for the button title and the method name, so the layout's button text and
        // getComment are used.
        show(title, count, null);
    }

    @JavascriptInterface
    public void show(final String title, final int count, final String positiveButtonTitle) {
        show(title, count, positiveButtonTitle, null);
    }

    @JavascriptInterface
    public void show(final String title, final int count, final String positiveButtonTitle, final String jsMethodName) {
        // All view work runs in this Runnable on the UI thread, since JavaScript interface methods
        // are called on another thread.
        OOMainActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                displayNumber = count;
                // set layout and theme flags
                Window window = getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                setContentView(R.layout.input_dialog);
                // A color of 0 is fully transparent, so only the layout's own background shows.
                window.setBackgroundDrawable(new ColorDrawable(0));

                // load the custom font from the assets
                final Context c = getContext();
                final Typeface fonttype = Typeface.createFromAsset(c.getAssets(), FONT_NAME);
                TextView t = (TextView) findViewById(R.id.title);
                t.setTypeface(fonttype);
                t.setText(title);
                TextView rest = (TextView) findViewById(R.id.rest);
                TextView number = (TextView) findViewById(R.id.number);
                TextView character = (TextView) findViewById(R.id.character);
                if (displayNumber == 0) {
                    rest.setVisibility(View.GONE);
                    number.setVisibility(View.GONE);
                    character.setVisibility(View.GONE);
                } else {
                    rest.setTypeface(fonttype);
                    number.setTypeface(fonttype);
                    number.setText(String.valueOf(displayNumber));
                    character.setTypeface(fonttype);
                }
                EditText editText = (EditText) findViewById(R.id.edittext);
                editText.addTextChangedListener(InputDialog.this);
                if (displayNumber != 0) {
                    // With count 20, the hint is the post string, then 20, then the within string,
                    // and the LengthFilter below rejects input past 20 characters.
                    editText.setHint(c.getString(R.string.input_dialog_hint_post) + displayNumber + c.getString(R.string.input_dialog_hint_char_within));
                }
                if (displayNumber != 0) {
                    InputFilter[] disableFilter = new InputFilter[1];
                    disableFilter[0] = new InputFilter.LengthFilter(displayNumber);
                    editText.setFilters(disableFilter);
                }

                Button positiveButton = (Button) findViewById(R.id.positive_button);
                positiveButton.setOnClickListener(InputDialog.this);
                positiveButton.setTypeface(fonttype);
                // An empty or null title keeps the button text from the layout.
                if (!TextUtils.isEmpty(positiveButtonTitle)) {
                    positiveButton.setText(positiveButtonTitle);
                }

                Button closeButton = (Button) findViewById(R.id.close_button);
                closeButton.setOnClickListener(InputDialog.this);
                setOnKeyListener(InputDialog.this);
                // Not cancelable, so back presses and outside touches don't dismiss the dialog by
                // themselves; onKey turns back into close.
                setCancelable(false);
                if (TextUtils.isEmpty(jsMethodName)) {
                    methodName = DEFAULT_METHOD_NAME;
                } else {
                    methodName = jsMethodName;
                }
                // Calling show while the dialog is already up rebuilds its content in place,
                // without a second show call.
                if (!InputDialog.this.isShowing()) {
                    show();
                }
            }
        });
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acts on the down action only; returning false leaves the event unconsumed.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this.close();
                }
                break;
        }
        return false;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.positive_button) {
            // Called on the UI thread, so this runs at once: the text is read and the call is sent
            // before close dismisses the dialog.
            OOMainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String inString = ((EditText) InputDialog.this.findViewById(R.id.edittext)).getText()
                            .toString();
                    StringBuilder callUrl = new StringBuilder();
                    callUrl.append("javascript:");
                    // For example, method getComment and the text it's give
                    // javascript:getComment('it\'s');
                    callUrl.append(methodName);
                    callUrl.append("('");
                    callUrl.append(escapeForJs(inString));
                    callUrl.append("');");

                    WebView webView = OOWebView.getInstance().getView();
                    // With no view, the text is dropped but the dialog still closes.
                    if (webView != null) {
                        webView.loadUrl(callUrl.toString());
                    }
                }
            });
            this.close();
        } else if (id == R.id.close_button) {
            this.close();
        }
    }

    // escapes the text so it stays inside a single-quoted JavaScript string literal; % is written
    // as \x25, since the javascript: URL is percent-decoded before it runs
    private static String escapeForJs(String text) {
        // Backslashes are doubled first; doing that later would double the ones added for quotes
        // and line breaks. For example, it's 5% becomes it\'s 5\x25.
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("%", "\\x25");
    }

    public void close() {
        OOMainActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                InputDialog.this.dismiss();
            }
        });
    }

    public void afterTextChanged(final Editable s) {
        if (displayNumber != 0) {
            OOMainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TextView number = (TextView) InputDialog.this.findViewById(R.id.number);
                    // The limit minus the current length, for example a limit of 20 with 7
                    // characters shows 13; the length filter keeps the result at 0 or above.
                    number.setText(String.valueOf(displayNumber - s.toString().length()));
                }
            });
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        if (displayNumber != 0) {
            OOMainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TextView number = (TextView) InputDialog.this.findViewById(R.id.number);
                    // Shows the limit minus the number of characters just changed;
                    // afterTextChanged runs next and replaces this with the full-length value.
                    number.setText(String.valueOf(displayNumber - count));
                }
            });
        }
    }
}
