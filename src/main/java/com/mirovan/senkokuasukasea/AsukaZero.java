/*
 * Main game activity: the native library is loaded when the class is initialized, then onCreate
 * sets up SDKBox and AppsFlyer tracking, keeps the screen on and starts MessageReceivingService.
 * Each lifecycle callback forwards to SDKBox after the superclass call. Activity results and back
 * presses go to the superclass only when SDKBox does not handle them.
 */
package com.mirovan.senkokuasukasea;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.sdkbox.plugin.SDKBox;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.utils.LogUtil;

public class AsukaZero extends OOMainActivity {

	static {
		// Runs once when the class is initialized, so the library is loaded before any instance's
		// onCreate runs.
		System.loadLibrary("asuka_zero_sharedcpp");
	}
	/**
	 * Starts true, is cleared in onResume and set again in onStop, so it reads true from a stop
	 * until the next resume.
	 */
	public static Boolean inBackground = true;
	static final String TAG = AsukaZeroApplication.class.getSimpleName();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LogUtil.d(TAG, LogUtil.getMethodName());

		super.onCreate(savedInstanceState);

		SDKBox.init(this);
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent notifyIntent = new Intent(this, MessageReceivingService.class);
		startService(notifyIntent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When SDKBox handles the result, the superclass, which routes billing and sign-in request
		// codes, is skipped.
		if (SDKBox.onActivityResult(requestCode, resultCode, data)) {
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		LogUtil.d(TAG, LogUtil.getMethodName());
		super.onStart();
		SDKBox.onStart();
		try {
			LogUtil.d(TAG, "connected onStart");
		} catch (Exception e) {
			LogUtil.d(e.getMessage());
		}

	}

	@Override
	protected void onResume() {
		LogUtil.d(TAG, LogUtil.getMethodName());
		super.onResume();
		inBackground = false;
		SDKBox.onResume();
	}

	@Override
	protected void onPause() {
		LogUtil.d(TAG, LogUtil.getMethodName());
		super.onPause();
		SDKBox.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		inBackground = true;
		SDKBox.onStop();
	}

	@Override
	public void onBackPressed() {
		// The activity's own back handling runs only when SDKBox does not consume the key.
		if (SDKBox.onBackPressed()) {
		} else {
			super.onBackPressed();
		}
	}
}
