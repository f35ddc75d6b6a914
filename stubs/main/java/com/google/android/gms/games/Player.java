// Stand-in for a Play Games player; it keeps the achievements unlocked for it.
package com.google.android.gms.games;

import java.util.LinkedHashSet;
import java.util.Set;

public class Player {

	private final String displayName;
	final Set<String> unlockedAchievements = new LinkedHashSet<String>();

	public Player(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Set<String> getUnlockedAchievements() {
		return unlockedAchievements;
	}
}
