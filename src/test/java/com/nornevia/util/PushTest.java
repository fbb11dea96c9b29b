/*
 * Drives push handling end to end under Robolectric: a GCM-style broadcast reaches the app, which
 * starts GcmIntentService under a wake lock, and the test runs that service by hand and inspects
 * the notifications shown. It covers normal messages, update notices that record the newest
 * version code, and the error message types.
 */
package com.nornevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.nornevia.Harness;
import com.nornevia.R;
import com.nornevia.activity.MainActivity;
import com.nornevia.model.TrApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a push as Play services does, runs the service that the receiver starts, and
	 * returns the notifications then shown. */
	private List<Notification> push(String type, String data) {
		// Aiming the broadcast at this app's package keeps it to the app's own receiver; a null
		// type leaves message_type unset, which counts as a plain gcm message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		if (type != null) {
			push.putExtra("message_type", type);
		}
		app.sendBroadcast(push.putExtra("data", data));
		// The broadcast is queued, and idling the main looper delivers it so the service has been
		// started before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// The wake lock must be held from the receiver until the service finishes, and the check
		// after handleIntent confirms the service released it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void normalPushShowsANotificationThatOpensMain() {
		List<Notification> shown = push(null, "{\"action\":\"normal\",\"title\":\"Attack!\",\"message\":\"Your land burns\"}");
		assertEquals(1, shown.size());
		assertEquals("Attack!", shadowOf(shown.get(0)).getContentTitle());
		assertEquals("Your land burns", shadowOf(shown.get(0)).getContentText());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void updatePushCountsOnlyWhenNewer() throws Exception {
		List<Notification> shown = push(null, "{\"action\":\"update\",\"latestVersion\":\"5\"}");
		assertEquals(1, shown.size());
		assertEquals(TrApp.downloadUrl, shadowOf(shown.get(0).contentIntent).getSavedIntent().getDataString());
		// The version arrives as the string "5" and must be kept as the int 5.
		assertEquals(5, GcmHelper.getGcmPreferences(app).getInt("latestVersionCode", 0));
		Harness.startServer();
		// With a newer version recorded, MainActivity launched against the running server must
		// show its update button.
		assertEquals(View.VISIBLE, Harness.launch(MainActivity.class, null).findViewById(R.id.btnUpdate).getVisibility());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		assertTrue(push(null, "{\"action\":\"update\",\"latestVersion\":\"3\"}").isEmpty());
		assertEquals(5, GcmHelper.getGcmPreferences(app).getInt("latestVersionCode", 0));
	}

	@Test
	public void errorTypesShowTheErrorNotificationAndBadDataNothing() {
		// Data that isn't JSON is dropped silently, while send_error and deleted_messages ignore
		// the data and show the error notification with their own text prefix.
		assertTrue(push(null, "not json").isEmpty());
		List<Notification> shown = push("send_error", "x");
		assertEquals("TR Error", shadowOf(shown.get(0)).getContentTitle());
		assertTrue(shadowOf(shown.get(0)).getContentText().toString().startsWith("Send error: "));
		shown = push("deleted_messages", "x");
		assertTrue(shadowOf(shown.get(0)).getContentText().toString().startsWith("Deleted messages on server: "));
	}
}
