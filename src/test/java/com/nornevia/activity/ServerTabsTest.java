/*
 * Covers ViewMageActivityTabs, the two-tab screen for one server's mage and mails. The mage tab
 * reads the mage JSON cached in TrApp, fetching it when absent, and shows the figures, the urgency
 * and when turns will be full. The messages tab reads a second JSON for the mail list. A refresh
 * replaces whichever cached object the shown tab uses, and the tests detect this by object
 * identity.
 */
package com.nornevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.nornevia.Harness;
import com.nornevia.R;
import com.nornevia.model.TrApp;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerTabsTest {
	@Rule
	public final TestRule server = Harness.server();

	@Test
	public void viewButtonOpensTheServersTabsAndHomeFinishes() throws Exception {
		ViewMageActivityTabs tabs = Harness.openServer("arch");
		ActionBar bar = tabs.getSupportActionBar();
		// The title starts with the server's name. The screen has a mage tab and a messages tab
		// and starts on the first.
		assertTrue(bar.getTitle().toString().startsWith("Arch - "));
		assertEquals(2, bar.getTabCount());
		assertEquals("Mage", bar.getTabAt(0).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(1));
		Harness.waitFor(() -> tabs.findViewById(R.id.lstMessages) != null);
		// Showing the messages tab removes the mage tab's views.
		assertEquals(null, tabs.findViewById(R.id.txtLand));
		shadowOf(tabs).clickMenuItem(android.R.id.home);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void mageTabShowsCachedMageRefreshesAndPlays() throws Exception {
		ViewMageActivityTabs tabs = Harness.openServer("arch");
		assertEquals("Morgana (#1234)", Harness.text(tabs, R.id.txtMageName));
		assertEquals("Arch Server", Harness.text(tabs, R.id.txtServerName));
		// The figures come from the sample arch mage and are shown with thousands separators. 385
		// of 400 turns means 15 are missing, the count archFullAt relies on.
		assertEquals("385/400", Harness.text(tabs, R.id.txtTurns));
		assertEquals("15/30%", Harness.text(tabs, R.id.txtDamage));
		assertEquals("12,345", Harness.text(tabs, R.id.txtLand));
		assertEquals("987,654", Harness.text(tabs, R.id.txtPower));
		assertEquals("123,456", Harness.text(tabs, R.id.txtMana));
		assertEquals("7,654,321", Harness.text(tabs, R.id.txtGold));
		assertEquals("543,210", Harness.text(tabs, R.id.txtPop));
		assertEquals("2 unread messages", Harness.text(tabs, R.id.txtMail));
		assertEquals("Messages (2)", tabs.getSupportActionBar().getTabAt(1).getText());

		JSONObject cached = ((TrApp) tabs.getApplication()).getJson("arch");
		shadowOf(tabs).clickMenuItem(R.id.refresh);
		// The refresh is done once TrApp holds a new JSON object for arch, compared by identity,
		// not by content.
		Harness.waitFor(() -> ((TrApp) tabs.getApplication()).getJson("arch") != cached);
		assertEquals("Morgana (#1234)", Harness.text(tabs, R.id.txtMageName));

		tabs.findViewById(R.id.btnPlay).performClick();
		Intent play = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// Play opens the server's main menu page in a view intent.
		assertTrue(play.getDataString(), play.getDataString().matches("http://arch\\..*/cgi-bin/mainmenu.cgi"));
	}

	@Test
	public void mageTabFetchesWhenNothingIsCached() throws Exception {
		Harness.logIn();
		// Nothing is cached for lightning because openServer was not used, so the tab must fetch
		// the mage itself before the name shows.
		ViewMageActivityTabs tabs = Harness.launch(ViewMageActivityTabs.class,
				new Intent(Intent.ACTION_VIEW).putExtra("server", "lightning"));
		Harness.waitFor(() -> Harness.text(tabs, R.id.txtMageName).length() > 0);
		assertEquals("Fata Morgana (#501)", Harness.text(tabs, R.id.txtMageName));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.scrollView1).getVisibility());
	}

	/** When the last of the arch mage's 15 missing turns comes: the 10-minute step at or before 150 minutes on. */
	private static String archFullAt(Activity activity, long now) {
		// Worked example: at 14:07, 150 minutes on is 16:37, and dropping 7 minutes gives 16:30.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now + 150 * 60000);
		cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % 10));
		return android.text.format.DateFormat.getTimeFormat(activity).format(cal.getTime());
	}

	@Test
	public void urgencyAndFullTurnsFollowTheMageAndServer() throws Exception {
		long before = System.currentTimeMillis();
		ViewMageActivityTabs arch = Harness.openServer("arch");
		assertEquals("Urgent activity on your mage!", Harness.text(arch, R.id.txtUrgency));
		assertEquals(Color.parseColor("#FF0000"), ((TextView) arch.findViewById(R.id.txtUrgency)).getCurrentTextColor());
		assertEquals(View.VISIBLE, arch.findViewById(R.id.grpFullTurns).getVisibility());
		// Either time is accepted because the screen computed it at some moment between before and
		// now, which may straddle a 10-minute step.
		assertTrue(Arrays.asList(archFullAt(arch, before), archFullAt(arch, System.currentTimeMillis()))
				.contains(Harness.text(arch, R.id.txtFullTurns)));

		// Lightning and blitz reuse the cache that openServer filled. The lightning mage gives a
		// non-urgent orange message and no mail group; the blitz mage shows no urgency or
		// full-turns group at all.
		ViewMageActivityTabs lightning = Harness.launch(ViewMageActivityTabs.class,
				new Intent().putExtra("server", "lightning"));
		assertEquals("Activity on your mage", Harness.text(lightning, R.id.txtUrgency));
		assertEquals(Color.parseColor("#E6960F"), ((TextView) lightning.findViewById(R.id.txtUrgency)).getCurrentTextColor());
		assertEquals(View.GONE, lightning.findViewById(R.id.grpMail).getVisibility());

		ViewMageActivityTabs blitz = Harness.launch(ViewMageActivityTabs.class, new Intent().putExtra("server", "blitz"));
		assertEquals(View.GONE, blitz.findViewById(R.id.grpUrgency).getVisibility());
		assertEquals(View.GONE, blitz.findViewById(R.id.grpFullTurns).getVisibility());
	}

	@Test
	public void loadsThatEndAfterTheTabOrScreenIsGoneAreDropped() throws Exception {
		Harness.openServer("lightning");
		// A task waiting on the latch blocks AsyncTask's serial executor, so loads queued there
		// cannot finish before the screen is destroyed.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// This screen is built with its own controller, not Harness.launch, so the test can
		// destroy it.
		ActivityController<ViewMageActivityTabs> controller = Robolectric.buildActivity(ViewMageActivityTabs.class,
				new Intent().putExtra("server", "lightning")).setup();
		ViewMageActivityTabs tabs = controller.get();
		shadowOf(tabs).clickMenuItem(R.id.refresh);
		tabs.getSupportActionBar().selectTab(tabs.getSupportActionBar().getTabAt(1));
		Harness.waitFor(() -> tabs.findViewById(R.id.lstMessages) != null);
		// Destroys the screen first, then releases the executor so the held loads complete
		// afterwards.
		controller.pause().stop().destroy();
		hold.countDown();
		AtomicBoolean done = new AtomicBoolean();
		// Tasks on the serial executor run one at a time in order, so once this marker has run,
		// the earlier loads have too. waitFor then delivers their results to the main looper, and
		// the test fails if handling them throws.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Harness.waitFor(done::get);
	}

	@Test
	public void messagesTabListsMailsCountsUnreadRefreshesAndComposes() throws Exception {
		ViewMageActivityTabs tabs = Harness.openServer("arch");
		tabs.getSupportActionBar().selectTab(tabs.getSupportActionBar().getTabAt(1));
		Harness.waitFor(() -> tabs.findViewById(R.id.lstMessages) != null);
		ListView list = (ListView) tabs.findViewById(R.id.lstMessages);
		Harness.waitFor(() -> list.getAdapter() != null);
		// The sample arch data has three mails, two of them unread. The tab title and the cached
		// mage count agree on two.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("We are under attack", ((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
		assertEquals("Vivienne (#2001)", ((TextView) row.findViewById(R.id.txtFrom)).getText().toString());
		// Dates are shown relative to now.
		assertTrue(((TextView) row.findViewById(R.id.txtDate)).getText().toString().endsWith("ago"));
		assertEquals("Messages (2)", tabs.getSupportActionBar().getTabAt(1).getText());
		assertEquals(2, Harness.cachedUnread());

		// A refresh on the messages tab replaces the secondary JSON, which holds the mail list,
		// and the list keeps its three mails.
		JSONObject cached = ((TrApp) tabs.getApplication()).getSecondaryJson("arch");
		shadowOf(tabs).clickMenuItem(R.id.refresh);
		Harness.waitFor(() -> ((TrApp) tabs.getApplication()).getSecondaryJson("arch") != cached);
		assertEquals(3, list.getAdapter().getCount());

		shadowOf(tabs).clickMenuItem(R.id.compose);
		Intent compose = shadowOf(tabs).getNextStartedActivity();
		// Compose opens WriteMailActivity for the same server.
		assertEquals(WriteMailActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals("arch", compose.getStringExtra("server"));
	}
}
