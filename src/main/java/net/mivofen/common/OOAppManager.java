package net.mivofen.common;

/**
 * Application-wide manager; OOMainActivity.onCreate sets up its single instance.
 */
public class OOAppManager {

	private static OOAppManager instance = null;

	private OOAppManager() {
	}

	public static void initOOAppManager() {
		instance = new OOAppManager();
	}
}
