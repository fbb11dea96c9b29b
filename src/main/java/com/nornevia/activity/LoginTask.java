/*
 * Sends a login request off the UI thread, then judges the outcome on the UI thread from the
 * session cookie in the response headers. doInBackground only sends, and it swallows errors, so
 * onPostExecute has to infer failure from the headers alone. On success the portal id, name and
 * cookie go into the app's private preferences, the activity shows success, and if Play services
 * are available a GCM registration id is loaded or registration is started in the background.
 * Missing headers and a missing cookie each give their own failure message.
 */
package com.nornevia.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.nornevia.R;
import com.nornevia.model.KeyValueSpec;
import com.nornevia.model.TitleValue;
import com.nornevia.util.GcmHelper;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

class LoginTask extends AsyncTask<Void, Integer, Void> {
    final LoginActivity activity;

    private HttpRequest request;
    private HttpMethod method;
    private String portalName;

    public LoginTask(LoginActivity activity, HttpRequest request, HttpMethod method, String portalName)
    {
        this.activity = activity;
        this.request = request;
        this.method = method;
        this.portalName = portalName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            this.request.send(method);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onPostExecute(Void result) {
        Header[] headers = request.getResponseHeaders();
        // Null headers are reported as a server problem rather than as a rejected login.
        if (headers != null) {
            // A multimap keeps every header that shares a name, since one response can carry
            // several Set-Cookie headers.
            ListMultimap<String, String> headermap = ArrayListMultimap.create();

            for (Header h : headers) {
                TitleValue tv  = new TitleValue(h.toString());
                headermap.put(tv.getTitle(), tv.getValue());
            }

            // Get on a key with no entries yields an empty list, so a response without cookies
            // falls through to "Login Failed".
            ArrayList<String> cookies = new ArrayList(headermap.get("Set-Cookie"));

            HashMap<String, KeyValueSpec> cookiemap = new HashMap<String, KeyValueSpec>();


            for (String cookie : cookies) {
                KeyValueSpec kv = new KeyValueSpec(cookie);

                // If two cookies share a name, the later one overwrites the earlier one in the
                // map.
                cookiemap.put(kv.getKey(), kv);
            }

            // Login counts as successful only when this session cookie is present and has a
            // non-null value.
            if (cookiemap.get("trubb_trportal") != null && cookiemap.get("trubb_trportal").getValue() != null) {
                // Save the portal session, then register the device for notifications
                SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.prefstore), Context.MODE_PRIVATE);
                // The cookie value is split on hyphens, and its first piece is parsed as the
                // portal id, e.g. a value 42-abc stores 42.
                String[] cookieParts = cookiemap.get("trubb_trportal").getValue().split("-");

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("portal_id", Integer.parseInt(cookieParts[0]));
                editor.putString("portal_name", portalName);
                editor.putString("portal_cookie", cookiemap.get("trubb_trportal").getValue());
                // commit writes synchronously, so the session is saved before the result is shown.
                editor.commit();

                activity.showResult(true, "Login Successful");

                if (GcmHelper.checkPlayServices(activity.context)) {
                    activity.gcm = GoogleCloudMessaging.getInstance(activity.context);
                    activity.registrationId = GcmHelper.getRegistrationId(activity.context.getApplicationContext());

                    // Registration only starts when no id is stored yet, so an existing
                    // registration is reused.
                    if (activity.registrationId.isEmpty()) {
                        GcmHelper.registerInBackground(activity.context);
                    }
                }
            }
            else {
                activity.showResult(false, "Login Failed");
            }
        }
        else {
            activity.showResult(false, "Error contacting server");
        }
    }
}
