/*
 * Shows a mage's state inside a Sherlock action bar activity: name and id, server, turns, damage,
 * land, power, mana, gold, population, unread mail, urgency and when turns will be full.
 * onCreateView takes the server name from the activity's intent. onResume then either renders JSON
 * cached on the TrApp application for that server or starts a MageDataTask, whose response comes
 * back through onDataLoaded, is cached and is rendered by updateViews. One non-cancelable loading
 * dialog is shown before each fetch and dismissed by showStatus when a render ends. The refresh
 * menu item always refetches.
 */
package com.nornevia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nornevia.R;
import com.nornevia.model.JsonFetchTask;
import com.nornevia.model.TrApp;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows the mage tab
 */
public class MageTabFragment extends SherlockFragment {
    /**
     * Created in onCreateView and reused for every fetch; shown in loadMageData and dismissed
     * through showStatus.
     */
    private ProgressDialog loadingDialog;
    private ScrollView scrollView;
    /**
     * Server name taken from the hosting activity's intent; it is the API subdomain and the cache
     * key on TrApp.
     */
    private String server;
    private Bundle intentExtras;
    /**
     * Last JSON read from the application cache in onResume; null there means nothing is cached
     * yet for this server.
     */
    private JSONObject mageData = null;
    private View rootView;
    
    /**
     * Ends every render: it dismisses the loading dialog and, when message is non-empty, shows
     * that message as a short toast.
     */
    private void showStatus(boolean success, String message) {
        loadingDialog.dismiss();

        if(message != "") {
            Toast.makeText(getActivity().getApplicationContext(),
                           message, Toast.LENGTH_SHORT).show();            
        }
    }
    
    /**
     * Renders a mage-data response. A null json gives the contact error. Otherwise status_code is
     * read as a string and parsed, and only code 0 fills the views; any other code just dismisses
     * the dialog through the final showStatus call. A JSONException part-way through keeps the
     * views already set, toasts a read error and still reaches that final call.
     */
    private void updateViews(JSONObject json) {
        if(json == null) {
            showStatus(true, "There was an error contacting the server");
        }
        else {
            try {
                int statusCode = Integer.parseInt(json.getString("status_code"));
                
                switch(statusCode) {
                    case 0: {
                        JSONObject data = json.getJSONObject("data");
                        final JSONObject mage = data.getJSONObject("mage");
                        final JSONObject server = data.getJSONObject("server");
                        
                        // damage is a fraction turned into a floored percentage: 0.125 becomes
                        // 12.5 and then 12, which is shown against the fixed maximum of 30 as
                        // 12/30%.
                        int damagePercent = (int) Math.floor(mage.getDouble("damage") * 100.0);
                        final String serverName = server.getString("name");

                        final TextView mageName = (TextView)rootView.findViewById(R.id.txtMageName);
                        final TextView serverNameTextView = (TextView)rootView.findViewById(R.id.txtServerName);
                        final ImageView headerView = (ImageView)rootView.findViewById(R.id.imgHeader);
                        final ProgressBar prgTurns = (ProgressBar)rootView.findViewById(R.id.pgrTurns);
                        final TextView txtTurns = (TextView)rootView.findViewById(R.id.txtTurns);
                        final ProgressBar prgDamage = (ProgressBar)rootView.findViewById(R.id.pgrDamage);
                        final TextView txtDamage = (TextView)rootView.findViewById(R.id.txtDamage);
                        final TextView txtLand = (TextView)rootView.findViewById(R.id.txtLand);
                        final TextView txtPower = (TextView)rootView.findViewById(R.id.txtPower);
                        final TextView txtMana = (TextView)rootView.findViewById(R.id.txtMana);
                        final TextView txtGold = (TextView)rootView.findViewById(R.id.txtGold);
                        final TextView txtPop = (TextView)rootView.findViewById(R.id.txtPop);
                        final Button btnPlay = (Button)rootView.findViewById(R.id.btnPlay);
                        final LinearLayout grpUrgency = (LinearLayout)rootView.findViewById(R.id.grpUrgency);
                        final ImageView imgUrgency = (ImageView)rootView.findViewById(R.id.imgUrgency);
                        final TextView txtUrgency = (TextView)rootView.findViewById(R.id.txtUrgency);
                        final LinearLayout grpMail = (LinearLayout)rootView.findViewById(R.id.grpMail);
                        final TextView txtMail = (TextView)rootView.findViewById(R.id.txtMail);
                        final LinearLayout grpFullTurns = (LinearLayout)rootView.findViewById(R.id.grpFullTurns);
                        final TextView txtFullTurns = (TextView)rootView.findViewById(R.id.txtFullTurns);
                        // Tab 1 is the tab that both fragments title with the unread mail count.
                        final ActionBar.Tab messageTab = ((SherlockFragmentActivity)getActivity()).getSupportActionBar().getTabAt(1);
                        
                        mageName.setText(mage.getString("name")+" (#"+mage.getString("id")+")");
                        serverNameTextView.setText(StringUtils.capitalize(serverName) + " Server");
                        // The mage's color string selects the header drawable from TrApp.iconMap.
                        headerView.setImageResource((Integer) TrApp.iconMap.get(mage.getString("color")));
                        // The maximum is set first so that setProgress is not clamped to the bar's
                        // previous maximum when turns exceed it.
                        prgTurns.setMax(server.getInt("max_turns"));
                                                
                        prgTurns.setProgress(mage.getInt("turns"));
                        // The text shows raw turns over max_turns, for example 97/100.
                        txtTurns.setText(mage.getString("turns") + "/" + server.getString("max_turns"));
                        
                        prgDamage.setMax(30);
                        prgDamage.setProgress(damagePercent);
                        txtDamage.setText(damagePercent + "/30%");
                        
                        txtLand.setText(TrApp.prettyNumber(mage.getInt("land")));
                        txtPower.setText(TrApp.prettyNumber(mage.getInt("power")));
                        txtMana.setText(TrApp.prettyNumber(mage.getInt("mana")));
                        txtGold.setText(TrApp.prettyNumber(mage.getInt("gold")));
                        txtPop.setText(TrApp.prettyNumber(mage.getInt("population")));
                        
                        int messages = mage.getInt("messages");
                        // With no unread mail the group is hidden, but the tab title is left as it
                        // was.
                        if(messages > 0) {
                            grpMail.setVisibility(View.VISIBLE);
                            txtMail.setText(messages + " " + getString(R.string.unread));
                            messageTab.setText("Messages (" + messages + ")");
                        }
                        else
                            grpMail.setVisibility(View.GONE);
                        
                        // Estimates when turns will be full. step_turns is treated as minutes per
                        // turn. Example: at 10:07 with 97 of 100 turns and step 10, 30 minutes
                        // gives 10:37. Subtracting 37 % 10 gives 10:30, the step of the last turn.
                        // The rounding uses minute-of-hour, so it aligns to step boundaries
                        // only when the step divides 60.
                        if(mage.getInt("turns") < server.getInt("max_turns") && server.has("step_turns")) {
                            grpFullTurns.setVisibility(View.VISIBLE);
                            int turnsNeeded = (server.getInt("max_turns") - mage.getInt("turns")) * server.getInt("step_turns");
                            // The estimate follows the device's 12 or 24 hour time setting.
                            DateFormat format = android.text.format.DateFormat.getTimeFormat(getActivity());
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            cal.add(Calendar.MINUTE, turnsNeeded);
                            int minutes = cal.get(Calendar.MINUTE);
                            cal.add(Calendar.MINUTE, -(minutes % server.getInt("step_turns")));
                            txtFullTurns.setText(format.format(cal.getTime()));
                        }
                        else
                            grpFullTurns.setVisibility(View.GONE);
                        
                        // Urgency 1 shows the red warning and 2 the orange alert. Any other value
                        // leaves urgencyImage at 0 and hides the group, and so does a missing key.
                        if(mage.has("urgency")) {
                            int urgencyImage = 0;
                            int urgencyText = 0;
                            String urgencyColor = "#FFFFFF";
                            
                            switch(mage.getInt("urgency")) {
                                case 1: {
                                    urgencyImage = R.drawable.warning_icon;
                                    urgencyText = R.string.urgent_activity;
                                    urgencyColor = "#FF0000";
                                    break;
                                }
                                
                                case 2: {
                                    urgencyImage = R.drawable.alert;
                                    urgencyText = R.string.activity;
                                    urgencyColor = "#E6960F";
                                    break;
                                }
                            }
                            
                            if(urgencyImage != 0) {
                                grpUrgency.setVisibility(View.VISIBLE);
                                imgUrgency.setImageResource(urgencyImage);
                                txtUrgency.setText(urgencyText);
                                txtUrgency.setTextColor(Color.parseColor(urgencyColor));
                            }
                            else
                                grpUrgency.setVisibility(View.GONE);
                        }
                        else
                            grpUrgency.setVisibility(View.GONE);
                        
                        // The play button is rebound on each render to the server name from this
                        // response.
                        btnPlay.setOnClickListener(new MainMenuClickListener(
                                MageTabFragment.this, serverName));
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                showStatus(true, "There was an error reading the mage data");
            }
            
            // Runs after both the success path and the error path, so the dialog is dismissed
            // whenever json is non-null.
            showStatus(true, "");
        }
    }

    /**
     * Starts a background fetch of this server's mage data over HTTPS with action getMageData,
     * sending the stored portal_cookie as the trubb_trportal cookie. The task gets the application
     * context, and the result returns through MageDataTask to onDataLoaded.
     */
    void loadMageData() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.prefstore), Context.MODE_PRIVATE);
        String uri = "https://" + server + ".the-reincarnation.com/api/mage.pl";
        String cookie = prefs.getString("portal_cookie", null);

        HttpRequest request = new HttpRequest(uri);
        request.addParam("action", "getMageData");
        request.addHeader("Cookie", "trubb_trportal=" + cookie);

        JsonFetchTask task = new MageDataTask(this, request, HttpMethod.GET,
                getActivity().getApplication());
        loadingDialog.show();
        task.execute();
    }
    
    void onDataLoaded(JSONObject json) {
        // A fragment that left its activity while loading has nothing to show the data in.
        if(getActivity() == null)
            return;
        // The response is cached under the server name before rendering, so onResume can reuse it
        // and the messages tab can write its unread count into it.
        TrApp app = (TrApp)getActivity().getApplication();
        
        app.putJson(server, json);
        // The scroll view stays invisible from onCreateView until the first data arrives.
        scrollView.setVisibility(View.VISIBLE);
        
        updateViews(json);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_refresh, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.view_mage_magetab, container, false);
        
        // Needed for onCreateOptionsMenu to be called, so the refresh item appears.
        setHasOptionsMenu(true);

        // Get the server name from the Intent
        intentExtras = getActivity().getIntent().getExtras();
        // The hosting activity's intent must carry a server extra; every URL and cache key here
        // depends on it.
        server = intentExtras.getString("server");
        
        loadingDialog = new ProgressDialog(rootView.getContext());
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        // Hidden so the empty layout does not show before any data is rendered.
        scrollView.setVisibility(View.INVISIBLE);
        
        return rootView;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh always refetches and skips the cache; the superclass result is returned for
        // every item.
        switch (item.getItemId()) {
            case R.id.refresh:
                loadMageData();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prefers data cached on the application for this server, so switching tabs or coming back
        // to the screen does not refetch.
        mageData = ((TrApp) getActivity().getApplication()).getJson(server);

        if (mageData == null) {
            loadMageData();
        }
        else {
            scrollView.setVisibility(View.VISIBLE);
            // Cached data is rendered directly, without the dialog being shown first.
            updateViews(mageData);
        }
    }
}
