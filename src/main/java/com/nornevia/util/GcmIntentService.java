/*
 * Handles incoming push messages on an IntentService worker thread and turns them into
 * notifications. Error and deleted-message types show the extras as text. A normal data message
 * shows its own title and message and opens MainActivity. An "update" message shows a download
 * notification only when its version code is higher than the last one recorded. Handling ends by
 * signalling GcmBroadcastReceiver that the work is complete.
 */
package com.nornevia.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nornevia.R;
import com.nornevia.activity.MainActivity;
import com.nornevia.model.TrApp;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private void showUpdateNotification() {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification opens TrApp.downloadUrl in whatever app handles that URL.
		Intent download = new Intent(Intent.ACTION_VIEW,
				Uri.parse(TrApp.downloadUrl));
		String title = "Update Available";
		String msg = "Click here to download the update.";
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.wow_icon).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setTicker(msg).setAutoCancel(true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(download);
		PendingIntent pending = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pending);

		// Both notification kinds use id 1, so a new one replaces the one still showing.
		notificationManager.notify(1, mBuilder.build());
	}

	private void showNotification(String title, String msg) {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent mainActivity = new Intent(this, MainActivity.class);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.wow_icon).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setTicker(msg).setAutoCancel(true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds MainActivity's declared parents beneath it, so Back from the opened activity walks
		// up through them.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(mainActivity);
		PendingIntent pending = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pending);

		notificationManager.notify(1, mBuilder.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Messages with no extras are skipped, but completeWakefulIntent below still runs.
		if (!extras.isEmpty()) {
			if ("send_error".equals(messageType)) {
				showNotification("TR Error",
						"Send error: " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				showNotification("TR Error", "Deleted messages on server: "
						+ extras.toString());
			} else if ("gcm".equals(messageType)) {
				String json = extras.getString("data");
				JSONObject payload = null;
				try {
					payload = new JSONObject(json);
					String action = "normal";
					// A payload without "action" is treated as a normal message, and unknown
					// actions show nothing.
					if (payload.has("action"))
						action = payload.getString("action");
					if (action.equals("normal")) {
						String msg = payload.getString("message");
						String title = payload.getString("title");
						showNotification(title, msg);
					} else if (action.equals("update")) {
						String latestVersion = payload.getString("latestVersion");
						int latestCode = Integer.parseInt(latestVersion);

						SharedPreferences prefs = GcmHelper
								.getGcmPreferences(this);
						int currentCode = prefs.getInt("latestVersionCode", 0);
						// The stored code makes each new version notify only once. With 12 stored,
						// a repeated 12 is ignored, while 13 notifies and stores 13.
						if (latestCode > currentCode) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("latestVersionCode", latestCode);
							editor.commit();
							showUpdateNotification();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("GCM", "Received: " + extras.toString());
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
