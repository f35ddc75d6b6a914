// Stand-in for the cocos2d-x engine's renderer: only the push token that the game reads.
package org.cocos2dx.lib;

public class Cocos2dxRenderer {

	public static String gcmToken = null;
}
