package com.mirovan.senkokuasukasea;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * Started from AsukaZero.onCreate and not bindable, since onBind returns null. It restores the
 * cached GCM token and registers on first launch, and on later starts until a registration
 * succeeds.
 */
public class MessageReceivingService extends Service {

	private GoogleCloudMessaging gcm;
	public static SharedPreferences savedValues;

	@Override
	public IBinder onBind(Intent intent) {

		return null;

	}

	@Override
	public void onCreate() {

		super.onCreate();

		String preferences = getString(R.string.preferences);
		savedValues = getSharedPreferences(preferences,
				Context.MODE_PRIVATE);

		// Above SDK 9 the handle is replaced, so savedValues ends up as the MODE_MULTI_PROCESS
		// one.
		if (Build.VERSION.SDK_INT > 9) {
			savedValues = getSharedPreferences(preferences,
					Context.MODE_MULTI_PROCESS);
		}

		this.gcm = GoogleCloudMessaging.getInstance(this.getBaseContext());

		// キャッシュからgettokengcmを取得する
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// An empty default means no token is cached, and the renderer's existing value is kept.
		String token = prefs.getString("gettokengcm", "");
		if (token != null && !token.isEmpty()) {
			Cocos2dxRenderer.gcmToken = token;
		}

		// 登録が成功するまで登録
		// The flag defaults to true and is cleared by handleRegistered, when a registration
		// succeeds. A failed registration is therefore tried again on the next start.
		boolean firstStart = prefs.getBoolean(getString(R.string.first_launch), true);
		if (firstStart) {
			this.register();
		}
	}

	public static void sendToApp(Bundle bundle, Context context) {
	}

	protected static void saveToLog(Bundle bundle, Context context) {
		Intent notifyIntent = new Intent(context, AsukaZero.class);
		postNotification(notifyIntent, context, bundle);

	}

	protected static void postNotification(Intent notifyIntent,
			Context context, Bundle bundle) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = "Sengoku Blades!";
		String message;
		// "message" takes priority and "default" is the fallback; if both are null, nothing is
		// posted.
		if (bundle.getString("message") != null) {
			message = bundle.getString("message");
		} else {
			message = bundle.getString("default");
		}
		if (title != null && message != null) {

			int requestCode = 0;
			int flags = 20;
			PendingIntent intent = PendingIntent.getActivity(context,
					requestCode, notifyIntent, flags);
			Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.iconbbb)
					.setContentTitle(title).setContentText(message)
					.setContentIntent(intent).setAutoCancel(true)
					.getNotification();
			// A fixed id means each new notification replaces the previous one.
			mNotificationManager.notify(R.string.notification_number,
					notification);

		}

	}

	private void register() {
		
		// gcm.register blocks on the network, so it runs off the main thread. On IOException only
		// a log is written; the cached token and the first-launch flag stay as they were.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... params) {
				
				String msg = "";

				try {

					final String regid = MessageReceivingService.this.gcm
							.register(getString(R.string.project_number));

					Log.i("BBBregistrationId", "BBB" + regid);
					handleRegistered(regid);

				} catch (IOException ex) {

					msg = ex.getMessage();

					Log.i("BBBRegistration Error", "BBB" + msg);

				}
				return true;
			}
		};
		task.execute(null, null, null);
	}

	private void handleRegistered(String regid) {

		// The token goes to the renderer now and is persisted, so the next onCreate can restore it
		// without registering again.
		Cocos2dxRenderer.gcmToken = regid;

		// Token値をキャッシュに保存
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gettokengcm", regid);
		editor.putBoolean(getString(R.string.first_launch), false);
		editor.commit();

	}
}
