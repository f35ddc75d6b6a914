/*
 * Launches the game through GameTestBase and checks, in one pass, what the start-up chain leaves
 * behind: the native context, billing readiness, the push service, the window flag and the content
 * views. It then drives the activity into the background and on to destruction, and checks the
 * background flag and the service connection left unbound.
 */
package com.mirovan.senkokuasukasea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.List;

import net.mivofen.nativelib.ShadowOOMainActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;

/** Job 1: the host launches AsukaZero and its onCreate chain runs whole. */
public class AsukaZeroStartTest extends GameTestBase {

	@Test
	public void startsTheGame() throws Exception {
		// The native layer must have been handed the Application object itself as its context.
		assertSame(app, ShadowOOMainActivity.initCricketContext);
		assertEquals(1, activity.iap_canPayment());
		// the store answers, so the billing service is connected
		assertEquals(0, activity.isUntreatedTransaction());
		List<Intent> services = shadowOf(activity).getAllStartedServices();
		// Only the last started service is checked, so other services may start before it.
		assertEquals(MessageReceivingService.class.getName(),
				services.get(services.size() - 1).getComponent().getClassName());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Children are checked by position: the GL surface view at index 0 and a LinearLayout at
		// index 1.
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(content.getChildAt(1) instanceof LinearLayout);
		assertFalse(AsukaZero.inBackground);

		// Pause and then stop put the activity in the background, which sets the static flag that
		// GcmMessageReceiver reads.
		controller.pause().stop();
		assertTrue(AsukaZero.inBackground);
		controller.destroy();
		// Unbinds are counted on the Application, so by destroy the activity must have unbound
		// exactly one connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
