package com.mirovan.senkokuasukasea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE). In the background a message
 * becomes a notification; in the foreground it goes to the app.
 */
public class GcmMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AsukaZero.inBackground) {
			MessageReceivingService.saveToLog(intent.getExtras(), context);
		} else {
			MessageReceivingService.sendToApp(intent.getExtras(), context);
		}
	}
}
