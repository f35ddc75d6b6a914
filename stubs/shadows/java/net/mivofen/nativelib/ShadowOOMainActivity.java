// Stand-in for the game's native library (libasuka_zero_sharedcpp, not loadable here): takes
// OOMainActivity's native methods and keeps what reached the native side.
package net.mivofen.nativelib;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mivofen.common.OOMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each native call only records its argument in static fields, shared by every instance, which
 * resetNative() empties between tests.
 */
@Implements(OOMainActivity.class)
public class ShadowOOMainActivity extends ShadowActivity {

	public static Context initCricketContext = null;
	public static final List<Integer> purchasingResults = new CopyOnWriteArrayList<Integer>();
	public static final List<Integer> purchasingRetryResults = new CopyOnWriteArrayList<Integer>();
	public static final List<String> listingResults = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void initCricket(Context context) {
		initCricketContext = context;
	}

	@Implementation
	public void nativePurchasingResult(int result) {
		purchasingResults.add(result);
	}

	@Implementation
	public void nativePurchasingRetryResult(int result) {
		purchasingRetryResults.add(result);
	}

	@Implementation
	public void nativeListingResult(String jsonResult) {
		listingResults.add(jsonResult);
	}

	@Resetter
	public static void resetNative() {
		initCricketContext = null;
		purchasingResults.clear();
		purchasingRetryResults.clear();
		listingResults.clear();
	}
}
