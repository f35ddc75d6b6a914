// Stand-in for the SDKBox plug-in host (an outside service, not rebuilt here). It takes no result
// and no back press, so the activity's own handling runs.
package com.sdkbox.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class SDKBox {

	private static final String TAG = "SDKBox";

	public static void init(Activity activity) {
		Log.d(TAG, "init " + activity.getClass().getSimpleName());
	}

	public static void onStart() {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onStop() {
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static boolean onBackPressed() {
		return false;
	}
}
