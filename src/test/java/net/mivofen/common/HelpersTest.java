/*
 * Calls the helpers on OOMainActivity that the native side uses, with the game already launched by
 * GameTestBase. Dialog calls go through fromNativeThread, so their posts to the UI thread are
 * drained before the checks.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.mirovan.senkokuasukasea.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the helpers the native side calls. */
public class HelpersTest extends GameTestBase {

	@Test
	public void helpersAnswerTheNativeSide() throws Exception {
		assertEquals("1.0.0", OOMainActivity.getAppVersion());
		// Free space is expected in whole megabytes: bytes are divided by 1024 twice with integer
		// division. For example, 5,000,000 bytes gives 4, and the comparison is exact.
		assertEquals(activity.getFilesDir().getFreeSpace() / 1024L / 1024L, OOMainActivity.getDiscFreeSize(), 0f);

		OOMainActivity.setPurchaseJson("{\"orderId\":\"1\"}");
		OOMainActivity.setPurchaseSignature("c2ln");
		assertEquals("{\"orderId\":\"1\"}", OOMainActivity.getPurchaseJson());
		assertEquals("c2ln", OOMainActivity.getPurchaseSignature());
		OOMainActivity.clearPurchaseInfo();
		// Cleared purchase info reads back as empty strings, not null.
		assertEquals("", OOMainActivity.getPurchaseJson());
		assertEquals("", OOMainActivity.getPurchaseSignature());

		fromNativeThread(() -> activity.showProgressDialog());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		fromNativeThread(() -> activity.dismissProgressDialog());
		assertFalse(progress.isShowing());

		activity.requestFocus();
		OOMainActivity.callFinishActivity();
		// The check is on isFinishing, since the controller never destroys the activity here.
		assertTrue(activity.isFinishing());
	}
}
