// Stand-in for the AppsFlyer attribution SDK (an outside service): it logs each call.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Unlike the SDK, no call sends anything to AppsFlyer's servers.
 */
public class AppsFlyerLib {

	private static final String TAG = "AppsFlyer";
	private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return INSTANCE;
	}

	public void startTracking(Application application, String devKey) {
		Log.d(TAG, "startTracking " + devKey);
	}

	public void sendDeepLinkData(Activity activity) {
		Log.d(TAG, "sendDeepLinkData " + activity.getIntent());
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
	}
}
