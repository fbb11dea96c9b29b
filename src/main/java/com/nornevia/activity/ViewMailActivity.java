/*
 * Shows one message from a server's mailbox and marks it read both on the server and in the JSON
 * cached in TrApp. onCreate looks for the message cached under the server and message id; on a
 * miss, loadMail fetches it behind a progress dialog, and onDataLoaded caches the fetched response
 * before showing it. showMail fills the views and then calls markAsRead, which also lowers the
 * unread count in the cached mage JSON that the main screen draws from. The reply menu item builds
 * a quoted reply from the displayed fields and opens WriteMailActivity.
 */
package com.nornevia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nornevia.R;
import com.nornevia.model.JsonFetchTask;
import com.nornevia.model.TrApp;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class ViewMailActivity extends SherlockActivity {

	private JSONObject cachedJson = null;
	/**
	 * Set only when a response with status 0 is shown; reply does nothing while it is null.
	 */
	private JSONObject messageJson = null;
	private ProgressDialog progressDialog;
	RelativeLayout mainLayout;
	int mailId;
	String server;

	/**
	 * showMail passes "" to close the dialog without a toast; finish true closes the screen when
	 * the mail cannot be shown.
	 */
	private void showResult(boolean finish, String message) {

		progressDialog.dismiss();
		if (message != "") {
			Context context = getApplicationContext();
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.show();
		}
		if (finish) {
			finish();
		}
	}

	private void showMail(JSONObject json) {
		if (json == null) {
			showResult(true, "There was an error contacting the server");
		} else {
			try {
				int intStatus = Integer.parseInt(json.getString("status_code"));
				// Only status 0 fills the views; any other status leaves them blank, but the
				// layout is still revealed and markAsRead still runs.
				switch (intStatus) {
				case 0:
					JSONObject data = json.getJSONObject("data");
					JSONObject message = data.getJSONObject("message");
					messageJson = message;
					TextView txtSubject = (TextView) findViewById(R.id.txtSubject);
					TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
					TextView txtDate = (TextView) findViewById(R.id.txtDate);
					TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
					TextView txtMageId = (TextView) findViewById(R.id.txtMageId);
					ImageView imgType = (ImageView) findViewById(R.id.list_image);

					txtSubject.setText(message.getString("message_subject"));
					txtFrom.setText(message.getString("message_name") + " (#"
							+ message.getString("message_from") + ")");
					txtDate.setText(message.getString("message_date"));
					// txtMageId holds only the sender id, which reply parses back to an int for
					// mageIdTo.
					txtMageId.setText(message.getString("message_from"));
					// Jsoup keeps only the tags in its basic list, Html.fromHtml renders what
					// remains, and LinkMovementMethod lets the links that remain be tapped.
					String cleanMessage = Jsoup.clean(message.getString("message_text"),
							Safelist.basic());
					txtMessage
							.setText(Html.fromHtml(cleanMessage));
					txtMessage.setMovementMethod(LinkMovementMethod
							.getInstance());

					// message_guild "1" marks a guild message and selects the group icon.
					if (message.getString("message_guild").equals("1")) {
						imgType.setImageResource(R.drawable.users_icon);
					} else {
						imgType.setImageResource(R.drawable.user_icon);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing field closes the screen and skips marking the message as read.
				showResult(true, "There was an error reading the mail");
				return;
			}
			showResult(false, "");
			mainLayout.setVisibility(View.VISIBLE);
			markAsRead();
		}
	}

	void loadMail() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				getString(R.string.prefstore),
				Context.MODE_PRIVATE);
		String portalCookie = sharedPreferences.getString(
				"portal_cookie", null);
		HttpRequest request = new HttpRequest("https://"
				+ server + ".the-reincarnation.com/api/message.pl");
		request.addParam("action", "getMessageData");
		request.addParam("message_id", Integer.toString(mailId));
		request.addHeader("Cookie", "trubb_trportal=" + portalCookie);
		JsonFetchTask task = new ViewMailRequest(this, request,
				HttpMethod.GET, getApplication());
		progressDialog.show();
		task.execute();
	}

	void onDataLoaded(JSONObject json) {
		((TrApp) getApplication())
				.putSparseJson(server, Integer.valueOf(mailId), json);
		cachedJson = json;
		showMail(cachedJson);
	}

	/**
	 * Sends markAsRead without waiting for its result, then updates the cached JSON so the change
	 * shows at once. It reads the message cached under server and mailId, so it must run after the
	 * response has been stored there.
	 */
	void markAsRead() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				getString(R.string.prefstore),
				Context.MODE_PRIVATE);
		String portalCookie = sharedPreferences.getString(
				"portal_cookie", null);
		HttpRequest request = new HttpRequest("https://"
				+ server + ".the-reincarnation.com/api/message.pl");
		request.addParam("action", "markAsRead");
		request.addParam("message_id", Integer.toString(mailId));
		request.addHeader("Cookie", "trubb_trportal=" + portalCookie);
		ViewMailEmptyRequest task = new ViewMailEmptyRequest(this, request,
				HttpMethod.GET, getApplication());
		task.execute();
		TrApp app = (TrApp) getApplication();
		JSONObject sparse = app.getSparseJson(server,
				Integer.valueOf(mailId));

		try {
			JSONObject messageData = sparse.getJSONObject("data").getJSONObject(
					"message");

			String viewed = messageData.getString("message_viewed");
			// Only a first read lowers the cached mage's messages count, e.g. "3" becomes 2;
			// setting message_viewed to "1" afterwards stops a reopened message from lowering it
			// again.
			if (viewed.equals("0")) {
				JSONObject mageJson = app.getJson(server);
				JSONObject data = mageJson.getJSONObject("data");
				JSONObject mage = data.getJSONObject("mage");
				if (data != null) {
					String messages = mage.getString("messages");
					int intMessages = Integer.parseInt(messages);
					mage.put("messages", intMessages - 1);
				}
			}
			messageData.put("message_viewed", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_mail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		server = extras.getString("server");
		// getInt yields 0 when the extra is missing.
		mailId = extras.getInt("mailId");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		cachedJson = ((TrApp) getApplication()).getSparseJson(
				server, Integer.valueOf(mailId));
		mainLayout = (RelativeLayout) findViewById(R.id.layMain);

		// The content stays hidden until showMail has a response to display.
		mainLayout.setVisibility(View.GONE);
		if (cachedJson == null) {
			loadMail();
		} else {
			showMail(cachedJson);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.view_mail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent;
		switch (item.getItemId()) {
		case R.id.reply:
			if (messageJson == null) {
				break;
			}
			intent = new Intent(this.getBaseContext(),
					WriteMailActivity.class);

			TextView txtSubject = (TextView) findViewById(R.id.txtSubject);
			TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
			TextView txtMageId = (TextView) findViewById(R.id.txtMageId);
			TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
			TextView txtDate = (TextView) findViewById(R.id.txtDate);
			boolean guildMail = false;
			try {
				String type = messageJson.getString("message_guild");
				guildMail = type.equals("1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The recipient is the original sender, parsed from txtMageId, which showMail fills
			// with message_from.
			intent.putExtra("mageIdTo",
					Integer.parseInt((String) txtMageId.getText()));
			String subject = "Re: " + txtSubject.getText();
			// Quotes the original below a separator line, as "Name (#12) at date wrote:", then its
			// subject and text; the subject itself gets a "Re: " prefix.
			String messageText = "" + "\n"
					+ "--------------------------------" + "\n"
					+ txtFrom.getText() + " at " + txtDate.getText()
					+ " wrote:" + "\n\n" + "Subject: " + txtSubject.getText()
					+ "\n\n" + txtMessage.getText();
			intent.putExtra("server", server);
			intent.putExtra("subject", subject);
			intent.putExtra("messageText", messageText);
			intent.putExtra("guildMail", guildMail);
			startActivity(intent);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once the window gains focus, when imgBack has been laid out and getHeight gives its
		// size. The news_back image is tiled vertically into a bitmap as wide as the image and as
		// tall as the view, which then becomes the view's background.
		if (hasFocus) {
			View back = findViewById(R.id.imgBack);
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
					R.drawable.news_back);
			int width = bd.getIntrinsicWidth();
			int height = back.getHeight();
			Rect rect = new Rect(0, 0, width, height);
			bd.setTileModeY(Shader.TileMode.REPEAT);
			bd.setBounds(rect); // set the bounds to the correct height
			Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(), bd
					.getBitmap().getConfig());
			Canvas c = new Canvas(b);
			bd.draw(c);
			back.setBackgroundDrawable(new BitmapDrawable(b));
		}
	}
}
