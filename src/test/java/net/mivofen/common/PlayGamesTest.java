/*
 * Drives Play Games sign-in through the static calls on OOMainActivity and a GoogleApiClient whose
 * signed-in player the test sets. Unlocked achievements are read back from that Player. The tests
 * fix the rules of the flow: only trySignIn starts the resolution screen, request 100; unlocks
 * made while disconnected are dropped; and a result of 10001 from the achievements screen signs
 * the player out. The last test checks that the voice keeps playing during the resolution screen
 * but pauses on an ordinary pause and stop.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.mirovan.senkokuasukasea.GameTestBase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 9: Play Games sign-in and achievements, and the rules of the sign-in flow. */
public class PlayGamesTest extends GameTestBase {

	/**
	 * Each test instance gets its own Player, which records the ids unlocked while it is the
	 * signed-in player.
	 */
	private final Player player = new Player("Asuka");

	@Test
	public void signedInPlayerUnlocksAndShowsAchievements() throws Exception {
		GoogleApiClient.setSignedInPlayer(player);
		// trySignIn is called from a worker thread, as the native side calls it, and with a
		// signed-in player set the client connects.
		fromNativeThread(() -> OOMainActivity.trySignIn());
		assertTrue(fromNativeThread(() -> OOMainActivity.isSigneIn()));

		fromNativeThread(() -> OOMainActivity.achievementsUnlock("first_win"));
		// The level list is split on commas. The trailing comma yields no empty id, since the set
		// must hold exactly these three, in any order.
		fromNativeThread(() -> OOMainActivity.sendNowPlayerLevel("level_10,level_20,"));
		assertEquals(new LinkedHashSet<String>(Arrays.asList("first_win", "level_10", "level_20")),
				player.getUnlockedAchievements());

		// stop disconnects; start reconnects a signed-in player
		controller.pause().stop().restart().resume();
		idle();
		fromNativeThread(() -> OOMainActivity.achievementShow());
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		// 10004 is the request code the achievements screen is started with, and the result below
		// must carry it to be matched.
		assertEquals(10004, shown.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());

		// signing out from the achievements screen
		shadowOf(activity).callOnActivityResult(10004, 10001, null);
		assertFalse(OOMainActivity.isSigneIn());
		OOMainActivity.achievementsUnlock("after_sign_out");
		assertFalse(player.getUnlockedAchievements().contains("after_sign_out"));
	}

	@Test
	public void onlyAnInteractiveSignInStartsTheResolution() {
		// With no signed-in player, a non-interactive sign-in check must not start the resolution
		// screen.
		OOMainActivity.requestIsSignInAsync();
		idle();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		OOMainActivity.trySignIn();
		idle();
		assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Cancelling the resolution leaves the player signed out, and the next trySignIn starts it
		// again.
		shadowOf(activity).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
		assertFalse(OOMainActivity.isSigneIn());

		OOMainActivity.trySignIn();
		idle();
		assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// the user signs in on the resolution screen; the client then connects
		GoogleApiClient.setSignedInPlayer(player);
		shadowOf(activity).callOnActivityResult(100, Activity.RESULT_OK, null);
		// isSigneIn is already true once the result is handled. The idle runs the posted work
		// before the unlock.
		assertTrue(OOMainActivity.isSigneIn());
		idle();
		OOMainActivity.achievementsUnlock("after_sign_in");
		assertTrue(player.getUnlockedAchievements().contains("after_sign_in"));
	}

	@Test
	public void achievementsUnlockOnlyWhileConnected() {
		GoogleApiClient.setSignedInPlayer(player);

		// dropped while disconnected, but a silent connect starts
		OOMainActivity.achievementsUnlock("dropped");
		// Draining the looper lets the silent connect started by the first unlock complete, so the
		// second unlock is kept.
		idle();
		OOMainActivity.achievementsUnlock("kept");

		assertEquals(new LinkedHashSet<String>(Arrays.asList("kept")), player.getUnlockedAchievements());
		// The silent connect never opens the resolution screen.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void voicePausesOnPauseExceptDuringTheSignInResolution() throws Exception {
		DataSource source = DataSource.toDataSource("voice.ogg");
		// Registers a 60-second clip with no preparation delay, so prepare and start succeed on
		// the shadow player.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer voice = new MediaPlayer();
		voice.setDataSource("voice.ogg");
		voice.prepare();
		voice.start();
		// The field is private, so reflection puts this player into the singleton that
		// OOVoiceManager's pause and resume act on.
		Field voicePlayer = OOVoiceManager.class.getDeclaredField("voicePlayer");
		voicePlayer.setAccessible(true);
		voicePlayer.set(OOVoiceManager.getInstance(), voice);

		OOMainActivity.trySignIn();
		idle();
		controller.pause();
		// While the sign-in resolution is pending, pausing the activity leaves the voice playing.
		assertTrue(voice.isPlaying());
		shadowOf(activity).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
		controller.resume().pause().stop();
		// Once the resolution has returned, an ordinary pause and stop pauses the voice.
		assertFalse(voice.isPlaying());
		controller.restart();
		// restart resumes the voice because the manager itself paused it, and resume only restarts
		// what pause paused.
		assertTrue(voice.isPlaying());
		// Clearing the field keeps this player out of the shared singleton for later tests.
		voicePlayer.set(OOVoiceManager.getInstance(), null);
	}
}
