/*
 * Drives login through MainActivity and LoginActivity against GameServer, then checks what a login
 * leaves behind: the portal preferences, a push registration sent with the session cookie, and a
 * MainActivity restarted in the logged-in state. The first two tests go through the screens with
 * the private logIn helper. The last two skip the screens: they store a session with Harness.logIn
 * and seed the GCM preferences, which decides whether MainActivity registers again when it starts.
 */
package com.nornevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.nornevia.Harness;
import com.nornevia.R;
import com.nornevia.util.GcmHelper;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public final TestRule server = Harness.server();

	/**
	 * Opens LoginActivity from the given MainActivity, submits the credentials and returns once
	 * any toast exists. It does not clear earlier toasts, so a second call in one test needs
	 * ShadowToast.reset() first or it returns at once.
	 */
	private static LoginActivity logIn(MainActivity main, String user, String password) throws Exception {
		main.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = Harness.next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.txtUsername)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return login;
	}

	@Test
	public void loginStoresPortalSessionRegistersForPushAndRestartsMainLoggedIn() throws Exception {
		MainActivity main = Harness.launch(MainActivity.class, null);
		LoginActivity login = logIn(main, "morgana", "avalon");
		assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		SharedPreferences prefs = login.getSharedPreferences("portal", Context.MODE_PRIVATE);
		assertEquals(42, prefs.getInt("portal_id", 0));
		assertEquals("morgana", prefs.getString("portal_name", null));
		String cookie = prefs.getString("portal_cookie", "");
		// The cookie must be the portal id 42 stored above, a dash and lowercase hex digits.
		assertTrue(cookie, cookie.matches("42-[0-9a-f]+"));

		// Registration runs in the background after login, so wait for the stored id before
		// reading the first request GameServer recorded.
		Harness.waitFor(() -> !GcmHelper.getRegistrationId(login).isEmpty());
		Map<String, String> sent = GameServer.registrations.get(0);
		assertEquals(GcmHelper.getRegistrationId(login), sent.get("regId"));
		assertEquals("42", sent.get("portalId"));
		assertEquals("morgana", sent.get("portalName"));
		assertEquals(GcmHelper.getDeviceName(), sent.get("deviceName"));
		// The server gets the session under the trubb_trportal cookie name, not as the bare value.
		assertEquals("trubb_trportal=" + cookie, sent.get("cookie"));
		assertTrue(GameServer.cleartext.toString(), GameServer.cleartext.isEmpty());

		// Hands MainActivity the OK result of the login it started for a result; it then finishes
		// and starts a fresh MainActivity, which must show the logged-in status and the load
		// button.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
		MainActivity again = Harness.next(main, MainActivity.class);
		assertEquals(again.getString(R.string.status_logged_in),
				((TextView) again.findViewById(R.id.txtStatus)).getText().toString());
		assertTrue(again.findViewById(R.id.btnLoad).isShown());
	}

	@Test
	public void wrongPasswordFailsAndNoAnswerIsAContactError() throws Exception {
		MainActivity main = Harness.launch(MainActivity.class, null);
		LoginActivity login = logIn(main, "morgana", "camelot");
		assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// Clears the failure toast so the next logIn waits for a new one.
		ShadowToast.reset();
		GameServer.down();
		login = logIn(main, "morgana", "avalon");
		assertEquals("Error contacting server", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals(null, login.getSharedPreferences("portal", Context.MODE_PRIVATE).getString("portal_cookie", null));
	}

	@Test
	public void startLoggedInKeepsAnIdOfThisAppVersion() throws Exception {
		Harness.logIn();
		// appVersion 1 marks the stored id as belonging to the running app version, so the start
		// must keep it and register nothing.
		GcmHelper.getGcmPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("registration_id", "kept").putInt("appVersion", 1).commit();
		Harness.launch(MainActivity.class, null);
		// Gives any registration started at launch time to reach the server, then idles the main
		// looper once, since the condition is already true.
		Thread.sleep(500);
		Harness.waitFor(() -> true);
		assertTrue(GameServer.registrations.isEmpty());
		assertEquals("kept", GcmHelper.getRegistrationId(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void startLoggedInRegistersWhenTheIdIsOfAnotherAppVersion() throws Exception {
		String cookie = Harness.logIn();
		// appVersion 0 differs from the running version, so the start must register again and send
		// the new id with the stored session cookie.
		GcmHelper.getGcmPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("registration_id", "old").putInt("appVersion", 0).commit();
		MainActivity main = Harness.launch(MainActivity.class, null);
		Harness.waitFor(() -> !GameServer.registrations.isEmpty() && !GcmHelper.getRegistrationId(main).isEmpty());
		assertEquals(GcmHelper.getRegistrationId(main), GameServer.registrations.get(0).get("regId"));
		assertEquals("trubb_trportal=" + cookie, GameServer.registrations.get(0).get("cookie"));
	}
}
