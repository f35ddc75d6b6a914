/*
 * Starts MessageReceivingService directly and checks token registration through the default
 * SharedPreferences and the renderer's static token. It then sends push broadcasts and reads the
 * notifications they post. Registration runs inline because the AsyncTask executor is swapped for
 * a direct one. The tests fix the rules that a notification is posted only while the activity is
 * stopped, and only when the message carries text under a key the service reads.
 */
package com.mirovan.senkokuasukasea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 2 and 3: push registration, and push messages to notifications. */
public class PushTest extends GameTestBase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void startPushService() {
		// the registration task runs at once instead of on a pool thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Creating the service is what starts registration, and each call builds a new service
		// instance.
		Robolectric.buildService(MessageReceivingService.class).create();
		idle();
	}

	@Test
	public void firstLaunchRegistersAndCachesTheToken() {
		// a first launch without network registers nothing, so the next start tries again
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the online network info so it can be put back for the second start.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startPushService();
		assertNull(prefs().getString("gettokengcm", null));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		startPushService();

		String token = prefs().getString("gettokengcm", null);
		assertNotNull(token);
		// The cached token begins with the project number and a colon, and the renderer is handed
		// the same value.
		assertTrue(token.startsWith(app.getString(R.string.project_number) + ":"));
		assertEquals(token, Cocos2dxRenderer.gcmToken);
		// After a registration the first-launch flag is stored as false, so later starts take the
		// cached path.
		assertFalse(prefs().getBoolean(app.getString(R.string.first_launch), true));
	}

	@Test
	public void laterLaunchRestoresTheCachedTokenWithoutRegistering() {
		// commit writes synchronously, so the service sees both values when it starts.
		prefs().edit().putString("gettokengcm", "cached-token")
				.putBoolean(app.getString(R.string.first_launch), false).commit();

		startPushService();

		// The cached token reaches the renderer and stays unchanged in preferences, so no new
		// registration replaced it.
		assertEquals("cached-token", Cocos2dxRenderer.gcmToken);
		assertEquals("cached-token", prefs().getString("gettokengcm", null));
	}

	/**
	 * Broadcasts a push with the app's package as its category, and a null key sends it without
	 * extras. It returns every notification posted so far, not only the new one, so counts add up
	 * within a test.
	 */
	private Notification[] deliver(String key, String text) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		if (key != null) {
			message.putExtra(key, text);
		}
		app.sendBroadcast(message);
		idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void messageInTheBackgroundPostsANotificationThatOpensTheGame() {
		controller.pause().stop();

		Notification[] posted = deliver("message", "Stamina is full");

		assertEquals(1, posted.length);
		assertEquals("Stamina is full", shadowOf(posted[0]).getContentText());
		Intent open = shadowOf(posted[0].contentIntent).getSavedIntent();
		assertEquals(AsukaZero.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void notificationOnlyInTheBackgroundAndOnlyWithText() {
		// With the activity in the foreground the message goes to the app and no notification is
		// posted.
		assertEquals(0, deliver("message", "in the foreground").length);

		controller.pause().stop();
		// The activity is stopped now, but a message with only a title has no text under either
		// key, so nothing is posted.
		assertEquals(0, deliver("title", "neither message nor default").length);
		// The default key is read when message is absent. The count of 1 covers all notifications
		// posted so far in this test.
		Notification[] posted = deliver("default", "fallback text");
		assertEquals(1, posted.length);
		assertEquals("fallback text", shadowOf(posted[0]).getContentText());
	}
}
