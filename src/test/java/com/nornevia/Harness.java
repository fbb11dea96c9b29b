package com.nornevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nornevia.activity.MainActivity;
import com.nornevia.activity.ViewMageActivityTabs;
import com.nornevia.model.TrApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;

/** Starts the game-server stand-in on the sample data and drives the app as its user does. */
public final class Harness {
	public static void startServer() throws Exception {
		GameServer.start("stubs/sample-data.json");
	}

	/** Stores a portal session of the sample account, as a login does. */
	public static String logIn() throws Exception {
		String cookie = GameServer.session("morgana");
		RuntimeEnvironment.getApplication().getSharedPreferences("portal", Context.MODE_PRIVATE).edit()
				.putString("portal_cookie", cookie).putString("portal_name", "morgana")
				.putInt("portal_id", 42).commit();
		return cookie;
	}

	/** Runs the main looper until the condition holds, while background tasks talk to the stand-in. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the stand-in before each test and settles the app after it. */
	public static TestRule server() {
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				startServer();
			}

			@Override
			protected void after() {
				try {
					settle();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/** Run after each test: waits until the app's background tasks and threads have ended and
	 * their results have run on the main looper, so that none lands in the next test. */
	private static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		BooleanSupplier quiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !appCodeRunning();
		do {
			waitFor(quiet);
		} while (!quiet.getAsBoolean());
	}

	private static boolean appCodeRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.nornevia.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Leaves the activity for another screen and comes back to it. */
	public static void comeBack(Activity activity) {
		controllers.get(activity).pause().resume();
	}

	/** The activity that the given one started last, launched as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return launch(type, intent);
	}

	/** The unread count that the app holds in its cached mage data of the arch server. */
	public static int cachedUnread() throws Exception {
		JSONObject json = ((TrApp) RuntimeEnvironment.getApplication()).getJson("arch");
		return json.getJSONObject("data").getJSONObject("mage").getInt("messages");
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Logs in, loads every server's mage on MainActivity and opens the tabs of the server type. */
	public static ViewMageActivityTabs openServer(String type) throws Exception {
		logIn();
		MainActivity main = launch(MainActivity.class, null);
		main.findViewById(R.id.btnLoad).performClick();
		View row = main.findViewById(TrApp.indexOfType(type) * 100 + 101);
		waitFor(() -> row.findViewById(R.id.btnView) != null);
		row.findViewById(R.id.btnView).performClick();
		return next(main, ViewMageActivityTabs.class);
	}
}
