package net.mivofen.common;

import android.media.MediaPlayer;

/**
 * Holds the voice player. pause() pauses the voice that plays, resume() resumes only what
 * pause() paused.
 */
public class OOVoiceManager {

	private static final OOVoiceManager OOVOICEMANAGER = new OOVoiceManager();

	private MediaPlayer voicePlayer = null;
	private boolean isPaused = false;

	private OOVoiceManager() {
	}

	public static OOVoiceManager getInstance() {
		return OOVOICEMANAGER;
	}

	public void pause() {
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			voicePlayer.pause();
			isPaused = true;
		}
	}

	public void resume() {
		if (voicePlayer != null && isPaused) {
			voicePlayer.start();
		}
		isPaused = false;
	}
}
