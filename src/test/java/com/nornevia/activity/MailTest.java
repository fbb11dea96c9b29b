/*
 * Exercises the mail screens for the arch server: the messages tab of ViewMageActivityTabs,
 * ViewMailActivity showing a mail and marking it read, and WriteMailActivity sending single and
 * guild mails to GameServer. Each helper opens the messages tab, opens a listed mail, or fills and
 * sends a compose screen. Each then runs the main looper until the screen has its data or a toast
 * appears. Failures come from unknown ids and from GameServer.down(), after which the screens must
 * keep their state and show error toasts.
 */
package com.nornevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevia.Harness;
import com.nornevia.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
	@Rule
	public final TestRule server = Harness.server();

	/**
	 * Selects the second tab and waits until its list exists and has an adapter, since the mails
	 * load in the background.
	 */
	private static ListView messages(ViewMageActivityTabs tabs) throws Exception {
		tabs.getSupportActionBar().selectTab(tabs.getSupportActionBar().getTabAt(1));
		Harness.waitFor(() -> tabs.findViewById(R.id.lstMessages) != null
				&& ((ListView) tabs.findViewById(R.id.lstMessages)).getAdapter() != null);
		return (ListView) tabs.findViewById(R.id.lstMessages);
	}

	private static ViewMailActivity open(ViewMageActivityTabs tabs, int position) throws Exception {
		ListView list = messages(tabs);
		// Builds the row view for the position so that the click goes through the list's item
		// listener, as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		ViewMailActivity mail = Harness.next(tabs, ViewMailActivity.class);
		// layMain turns visible once the mail load has finished.
		Harness.waitFor(() -> mail.findViewById(R.id.layMain).getVisibility() == View.VISIBLE);
		return mail;
	}

	@Test
	public void readingAMailShowsItMarksItReadAndRepliesPrefilled() throws Exception {
		ViewMageActivityTabs tabs = Harness.openServer("arch");
		ViewMailActivity mail = open(tabs, 1);
		assertEquals("We are under attack", Harness.text(mail, R.id.txtSubject));
		assertEquals("Vivienne (#2001)", Harness.text(mail, R.id.txtFrom));
		assertEquals("2026-12-15 22:40:00", Harness.text(mail, R.id.txtDate));
		TextView text = (TextView) mail.findViewById(R.id.txtMessage);
		assertEquals("Send your spells to the war room now!", text.getText().toString().trim());
		assertEquals("http://www.portal.example/index.php",
				((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL());
		// The back image gets its bitmap only when the window gains focus, so focus is delivered
		// by hand.
		mail.onWindowFocusChanged(true);
		assertTrue(mail.findViewById(R.id.imgBack).getBackground() instanceof BitmapDrawable);

		// Opening row 1 marked it read, so the cached unread count drops from the two in the
		// sample data to 1.
		assertEquals(1, Harness.cachedUnread());
		assertTrue(GameServer.cleartext.toString(), GameServer.cleartext.isEmpty());
		// Pausing and resuming redraws the tabs from the cache: the tab title shows one unread,
		// and the opened mail's subject turns the read grey.
		Harness.comeBack(tabs);
		assertEquals("Messages (1)", tabs.getSupportActionBar().getTabAt(1).getText());
		ListView list = (ListView) tabs.findViewById(R.id.lstMessages);
		TextView subject = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtSubject);
		assertEquals(Color.parseColor("#CFCFCF"), subject.getCurrentTextColor());
		shadowOf(tabs).clickMenuItem(R.id.refresh);
		// A refresh from the server keeps the count at 1, so the server also holds the mail as
		// read.
		Harness.waitFor(() -> tabs.getSupportActionBar().getTabAt(1).getText().equals("Messages (1)"));

		// With the server down, the mail still opens from what was read before, and the unread
		// count does not change.
		GameServer.down();
		ViewMailActivity again = open(tabs, 1);
		assertEquals("We are under attack", Harness.text(again, R.id.txtSubject));
		assertEquals(1, Harness.cachedUnread());

		// Reply is taken from the first ViewMailActivity. The subject gets a Re: prefix, the
		// recipient is the sender's id, and the quote header names the sender and the time. This
		// is a guild mail, so the guild box is checked and the recipient field locked.
		shadowOf(mail).clickMenuItem(R.id.reply);
		WriteMailActivity reply = Harness.next(mail, WriteMailActivity.class);
		assertEquals("Re: We are under attack", Harness.text(reply, R.id.txtSubject));
		assertEquals("2001", Harness.text(reply, R.id.txtTo));
		assertTrue(Harness.text(reply, R.id.txtMessage).contains("Vivienne (#2001) at 2026-12-15 22:40:00 wrote:"));
		assertTrue(((CheckBox) reply.findViewById(R.id.chkGuildmail)).isChecked());
		assertFalse(reply.findViewById(R.id.txtTo).isEnabled());
	}

	@Test
	public void replyDoesNothingWhenTheMailCouldNotBeRead() throws Exception {
		Harness.logIn();
		// Mail id 999 is unknown to the server. The screen still becomes visible, but with no mail
		// read the reply item starts no activity.
		ViewMailActivity mail = Harness.launch(ViewMailActivity.class,
				new Intent().putExtra("server", "arch").putExtra("mailId", 999));
		Harness.waitFor(() -> mail.findViewById(R.id.layMain).getVisibility() == View.VISIBLE);
		shadowOf(mail).clickMenuItem(R.id.reply);
		assertNull(shadowOf(mail).getNextStartedActivity());
	}

	/**
	 * Opens WriteMailActivity for arch with only the server extra, then fills recipient, subject
	 * and text.
	 */
	private static WriteMailActivity compose(String to, String subject, String text) {
		WriteMailActivity write = Harness.launch(WriteMailActivity.class, new Intent().putExtra("server", "arch"));
		((EditText) write.findViewById(R.id.txtTo)).setText(to);
		((EditText) write.findViewById(R.id.txtSubject)).setText(subject);
		((EditText) write.findViewById(R.id.txtMessage)).setText(text);
		return write;
	}

	private static void send(WriteMailActivity write) throws Exception {
		// Clearing toasts first makes the wait below end on this send's toast, not on an earlier
		// one.
		ShadowToast.reset();
		shadowOf(write).clickMenuItem(R.id.send);
		Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void singleAndGuildMailsAreSentAndTheScreenCloses() throws Exception {
		Harness.logIn();
		WriteMailActivity single = compose("2001", "Hello", "Meet me & bring mana");
		send(single);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertTrue(single.isFinishing());
		Map<String, String> sent = GameServer.sent.get(0);
		assertEquals("sendMessageSingle", sent.get("action"));
		assertEquals("2001", sent.get("to"));
		assertEquals("Hello", sent.get("subject"));
		// The ampersand in the text reaches the server unchanged.
		assertEquals("Meet me & bring mana", sent.get("text"));

		WriteMailActivity guild = compose("", "Muster", "All to the walls");
		CheckBox chkGuildmail = (CheckBox) guild.findViewById(R.id.chkGuildmail);
		// The urgent box is hidden while the guild box is unchecked.
		assertEquals(View.INVISIBLE, guild.findViewById(R.id.chkUrgent).getVisibility());
		// Checking guild locks the recipient field and shows the admins box, and unchecking
		// restores both. The third click checks it again for the send.
		chkGuildmail.performClick();
		assertFalse(guild.findViewById(R.id.txtTo).isEnabled());
		assertTrue(guild.findViewById(R.id.chkAdmins).isShown());
		chkGuildmail.performClick();
		assertTrue(guild.findViewById(R.id.txtTo).isEnabled());
		assertEquals(View.INVISIBLE, guild.findViewById(R.id.chkAdmins).getVisibility());
		chkGuildmail.performClick();
		guild.findViewById(R.id.chkUrgent).performClick();
		guild.findViewById(R.id.chkAdmins).performClick();
		send(guild);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		sent = GameServer.sent.get(1);
		assertEquals("sendMessageGuild", sent.get("action"));
		assertEquals("1", sent.get("urgent"));
		assertEquals("ADMINS", sent.get("target"));
		// A guild mail carries urgent and target but no recipient.
		assertFalse(sent.containsKey("to"));
	}

	@Test
	public void unknownRecipientOrNoAnswerKeepsTheScreen() throws Exception {
		Harness.logIn();
		WriteMailActivity write = compose("999", "Hello", "Anyone there?");
		// Recipient 999 is unknown, so the server answers with a failure and the screen stays
		// open.
		send(write);
		assertEquals("There was an error sending the message", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());

		// With no answer the error toast differs, and neither attempt was recorded as sent.
		GameServer.down();
		send(write);
		assertEquals("There was an error contacting the server", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
		assertTrue(GameServer.sent.isEmpty());

		ShadowToast.reset();
		// An answer with no fields at all counts as a send failure.
		write.handleResponse(new JSONObject());
		assertEquals("There was an error sending the message", ShadowToast.getTextOfLatestToast());
	}
}
