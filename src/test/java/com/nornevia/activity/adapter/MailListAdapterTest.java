/*
 * Checks MailListAdapter's row styling: the subject's colour and style and the row icon, for four
 * mails that differ in sender and in their read, urgent and guild flags. Each row is a map holding
 * the mail under the key JSONObject, and MainActivity serves only as the context.
 */
package com.nornevia.activity.adapter;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevia.Harness;
import com.nornevia.R;
import com.nornevia.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailListAdapterTest {
	/**
	 * Builds one row with a fixed subject, name and date, plus the given sender and flag strings.
	 */
	private static HashMap<String, Object> mail(String from, String viewed, String urgent, String guild) throws Exception {
		HashMap<String, Object> row = new HashMap<>();
		row.put("JSONObject", new JSONObject().put("message_subject", "s").put("message_name", "n")
				.put("message_from", from).put("message_date", "2026-12-01 10:00:00").put("message_viewed", viewed)
				.put("message_urgent", urgent).put("message_guild", guild));
		return row;
	}

	@Test
	public void subjectColourAndStyleFollowSenderUrgencyAndReadState() throws Exception {
		ArrayList<Object> mails = new ArrayList<>();
		mails.add(mail("0", "0", "1", "0"));
		mails.add(mail("7", "0", "1", "1"));
		mails.add(mail("7", "0", "0", "0"));
		mails.add(mail("0", "1", "1", "1"));
		MailListAdapter adapter = new MailListAdapter(Harness.launch(MainActivity.class, null), mails);
		// Unread mails are bold italic and coloured by sender and flags: sender 0 urgent gives
		// #BFBF04, sender 7 urgent guild gives #FF0404, and sender 7 plain gives #AA7744. A read
		// mail is normal and #CFCFCF whatever its flags. Guild mails get the group icon.
		String[] colours = { "#BFBF04", "#FF0404", "#AA7744", "#CFCFCF" };
		int[] icons = { R.drawable.user_icon, R.drawable.users_icon, R.drawable.user_icon, R.drawable.users_icon };
		for (int i = 0; i < colours.length; i++) {
			TextView subject = (TextView) adapter.getView(i, null, null).findViewById(R.id.txtSubject);
			assertEquals(Color.parseColor(colours[i]), subject.getCurrentTextColor());
			assertEquals(i == 3 ? Typeface.NORMAL : Typeface.BOLD_ITALIC,
					subject.getTypeface() == null ? Typeface.NORMAL : subject.getTypeface().getStyle());
			ImageView icon = (ImageView) adapter.getView(i, null, null).findViewById(R.id.list_image);
			assertEquals(icons[i], org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
