/*
 * Registers the device for push messages, reports the id to the server and then saves it locally,
 * returning a status text. The GoogleCloudMessaging instance is created once and kept in
 * GcmHelper.gcm for later runs.
 */
package com.nornevia.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class GcmRegisterTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	
	GcmRegisterTask(Context context) {
		super();
		this.context = context;
	}

	protected String doRegistration(Void... params) {
		String msg = "";
		try {
			if (GcmHelper.gcm == null) {
				GcmHelper.gcm = GoogleCloudMessaging
						.getInstance(context);
			}
			String senderId = "YOUR_GCM_SENDER_ID";
			GcmHelper.regId = GcmHelper.gcm.register(senderId);
			msg = "Device registered, registration ID=" + GcmHelper.regId;

			// Runs only after register succeeded, since an IOException from register skips both
			// steps. Errors inside this call are swallowed, so the local save still happens.
			GcmHelper.sendRegistrationToServer(context, GcmHelper.regId);

			// Persist the registration ID.
			GcmHelper.storeRegistrationId(context, GcmHelper.regId);
		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
		}
		return msg;
	}

	@Override
	protected String doInBackground(Void... params) {
		return doRegistration(params);
	}
}
