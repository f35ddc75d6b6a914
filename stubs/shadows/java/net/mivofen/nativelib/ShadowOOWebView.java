// Stand-in for the game's native library (libasuka_zero_sharedcpp, not loadable here): takes
// OOWebView's native methods and keeps what reached the native side.
package net.mivofen.nativelib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mivofen.common.OOWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(OOWebView.class)
public class ShadowOOWebView {

	public static int loadFinishCount = 0;
	public static final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
	public static final List<String> invokedMethods = new CopyOnWriteArrayList<String>();

	@Implementation
	public void callbackLoadFinish() {
		loadFinishCount++;
	}

	@Implementation
	public void callbackStatus(int status) {
		statuses.add(status);
	}

	@Implementation
	public void invokeNative(String method) {
		invokedMethods.add(method);
	}

	@Resetter
	public static void resetNative() {
		loadFinishCount = 0;
		statuses.clear();
		invokedMethods.clear();
	}
}
