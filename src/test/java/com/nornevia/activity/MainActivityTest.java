/*
 * Checks MainActivity's start states and how it loads every server's mage into rows. Without a
 * session only the login button shows. With a session the load button shows, and rows appear only
 * for servers whose mage JSON is cached in TrApp. Pressing load or refresh queues all six servers
 * in itemList, and a worker thread fills the rows; awaitLoad watches for that thread being
 * replaced. The link buttons start view intents, and the update button shows only when the GCM
 * preferences hold a newer version code.
 */
package com.nornevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornevia.Harness;
import com.nornevia.R;
import com.nornevia.model.FontFitTextView;
import com.nornevia.model.TrApp;
import com.nornevia.util.GcmHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final TestRule server = Harness.server();

	private static String status(MainActivity main) {
		return ((TextView) main.findViewById(R.id.txtStatus)).getText().toString();
	}

	@Test
	public void startsLoggedOutWithLoginButtonAndNoRows() {
		MainActivity main = Harness.launch(MainActivity.class, null);
		assertEquals(main.getString(R.string.status_not_logged_in), status(main));
		assertTrue(main.findViewById(R.id.btnLogin).isShown());
		assertEquals(View.GONE, main.findViewById(R.id.scrMages).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnLoad).getVisibility());
	}

	@Test
	public void startsLoggedInWithLoadButtonThenWithCachedRows() throws Exception {
		Harness.logIn();
		MainActivity main = Harness.launch(MainActivity.class, null);
		assertEquals(main.getString(R.string.status_logged_in), status(main));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
		assertTrue(main.findViewById(R.id.btnLoad).isShown());
		// Row ids are the server index times 100 plus 101. With nothing cached, the arch row 101
		// stays gone.
		assertEquals(View.GONE, main.findViewById(101).getVisibility());

		((TrApp) RuntimeEnvironment.getApplication()).putJson("arch", new JSONObject("{status_code:'0',data:{"
				+ "mage:{name:'Morgana',id:1234,color:'NETHER',turns:10,damage:0.1,messages:0},server:{max_turns:20}}}"));
		main = Harness.launch(MainActivity.class, null);
		assertEquals("Morgana (#1234)", mageName(main, 101));
		assertEquals(View.GONE, main.findViewById(201).getVisibility());
	}

	private static String mageName(MainActivity main, int rowId) {
		RelativeLayout cell = (RelativeLayout) ((LinearLayout) main.findViewById(rowId)).getChildAt(1);
		return ((FontFitTextView) cell.findViewById(R.id.txtMageName)).getText().toString();
	}

	/**
	 * Runs the press, then checks that the queue holds all six servers at once and waits until the
	 * load replaces main.thread. By then the queue is empty and the new thread has not been
	 * started.
	 */
	private static void awaitLoad(MainActivity main, Runnable press) throws Exception {
		Thread before = main.thread;
		press.run();
		assertEquals(6, main.itemList.size());
		Harness.waitFor(() -> main.thread != before);
		assertEquals(0, main.itemList.size());
		assertEquals(Thread.State.NEW, main.thread.getState());
	}

	@Test
	public void loadButtonAndRefreshFetchEveryServerAndFillRows() throws Exception {
		Harness.logIn();
		MainActivity main = Harness.launch(MainActivity.class, null);
		awaitLoad(main, () -> main.findViewById(R.id.btnLoad).performClick());

		assertEquals(View.GONE, main.findViewById(R.id.btnLoad).getVisibility());
		assertEquals("Morgana (#1234)", mageName(main, 101));
		View arch = main.findViewById(101);
		// With the sample data, the arch row shows the mail and urgency icons, and row 301 shows
		// no urgency.
		assertTrue(arch.findViewById(R.id.imgMail).isShown());
		assertTrue(arch.findViewById(R.id.imgUrgency).isShown());
		assertTrue(main.findViewById(301).findViewById(R.id.imgUrgency).getVisibility() != View.VISIBLE);
		assertEquals("You have no mage on this server.", noMage(main));
		assertTrue(GameServer.cleartext.toString(), GameServer.cleartext.isEmpty());

		awaitLoad(main, () -> shadowOf(main).clickMenuItem(R.id.refresh));
		assertEquals("Fata Morgana (#501)", mageName(main, 501));
		// After the refresh the arch cell still has one child, so the rows are rebuilt rather than
		// appended to.
		assertEquals(1, ((RelativeLayout) ((LinearLayout) main.findViewById(101)).getChildAt(1)).getChildCount());
		assertEquals("You have no mage on this server.", noMage(main));
	}

	/**
	 * Row 201 has no mage in the sample data, so its cell holds only the text saying so.
	 */
	private static String noMage(MainActivity main) {
		RelativeLayout beta = (RelativeLayout) ((LinearLayout) main.findViewById(201)).getChildAt(1);
		assertEquals(1, beta.getChildCount());
		return ((TextView) beta.getChildAt(0)).getText().toString();
	}

	@Test
	public void linkButtonsOpenPortalForumAndUpdateWhenNewer() {
		MainActivity main = Harness.launch(MainActivity.class, null);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnUpdate).getVisibility());
		main.findViewById(R.id.btnPortal).performClick();
		Intent portal = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertEquals("http://www.portal.example", portal.getDataString());
		main.findViewById(R.id.btnForum).performClick();
		assertEquals("http://www.portal.example/index.php", shadowOf(main).getNextStartedActivity().getDataString());

		// A latest version code of 2 is newer than the running app's, so a new MainActivity shows
		// the update button, which opens TrApp.downloadUrl.
		GcmHelper.getGcmPreferences(main).edit().putInt("latestVersionCode", 2).commit();
		MainActivity updated = Harness.launch(MainActivity.class, null);
		assertTrue(updated.findViewById(R.id.btnUpdate).isShown());
		updated.findViewById(R.id.btnUpdate).performClick();
		assertEquals(TrApp.downloadUrl, shadowOf(updated).getNextStartedActivity().getDataString());
	}
}
