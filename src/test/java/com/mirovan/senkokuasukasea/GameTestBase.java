/*
 * Base for the game's Robolectric tests. Before each test it clears static state, routes the Play
 * billing bind intent to a store object, and runs AsukaZero through setup. Subclasses reach the
 * Application, the store, the controller and the activity through the protected fields.
 * fromNativeThread makes calls from a worker thread while the main looper keeps draining, the way
 * calls from the native side arrive.
 */
package com.mirovan.senkokuasukasea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import net.mivofen.common.OOMainActivity;
import net.mivofen.nativelib.ShadowOOMainActivity;
import net.mivofen.nativelib.ShadowOOWebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches AsukaZero the way Android does, with the stand-in store bound as the device's store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	protected Application app;
	protected StandInStore store;
	protected ActivityController<AsukaZero> controller;
	protected AsukaZero activity;

	@Before
	public void launchGame() {
		// Static state is cleared first, so values left by an earlier test cannot leak into this
		// launch.
		ShadowOOMainActivity.resetNative();
		ShadowOOWebView.resetNative();
		GoogleApiClient.setSignedInPlayer(null);
		OOMainActivity.clearPurchaseInfo();
		app = RuntimeEnvironment.getApplication();
		store = new StandInStore(app);
		// Any bindService with this action and package now connects to the store object, so
		// billing runs against it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// setup runs create, start and resume, and makes the activity visible.
		controller = Robolectric.buildActivity(AsukaZero.class).setup();
		activity = controller.get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void fromNativeThread(Runnable call) throws Exception {
		fromNativeThread(Executors.callable(call));
	}

	/** Makes a call as the native side does, from a thread of its own, while the UI thread runs. */
	protected static <T> T fromNativeThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// Drains the main looper every 5 ms while the worker runs. Anything the worker posts to
		// the UI thread therefore runs, and a call that waits on the UI thread can finish.
		while (!task.isDone()) {
			idle();
			Thread.sleep(5);
		}
		// A last drain runs whatever was posted just before the task ended. get rethrows a failure
		// of the worker wrapped in an ExecutionException.
		idle();
		return task.get();
	}
}
