/*
 * Lists the mage's messages and keeps the unread count in the title of action bar tab 1. onResume
 * renders the messages JSON cached in the TrApp secondary slot for the intent's server, or starts
 * a MessagesInfoTask whose reply returns through onDataLoaded. updateMessages counts unread mail,
 * writes that count back into the cached mage data, and binds a MailListAdapter and an item click
 * listener. The menu either refreshes the list or opens the compose screen for the same server.
 */
package com.nornevia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nornevia.R;
import com.nornevia.activity.adapter.MailListAdapter;
import com.nornevia.model.JsonFetchTask;
import com.nornevia.model.TrApp;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesTabFragment extends SherlockFragment {
    private ProgressDialog loadingDialog;
    private String server;
    private Bundle intentExtras;
    ListView messageList;
    /**
     * Maps built by parseMessages, each holding one message JSONObject under the key JSONObject;
     * the adapter and MessageItemClickListener read them back.
     */
    private ArrayList messages;
    MailListAdapter adapter;
    private JSONObject messageData = null;
    View rootView;
    /**
     * Unread messages in the last parsed list; reset at the start of each parse.
     */
    public int unreadCount;
    
    private void showStatus(boolean success, String message) {
        loadingDialog.dismiss();

        if(message != "") {
            Toast.makeText(getActivity().getApplicationContext(),
                           message, Toast.LENGTH_SHORT).show();            
        }
    }

    /**
     * A message counts as unread only when message_viewed is the string 0. Example: viewed flags
     * 0, 1 and 0 give three maps and unreadCount 2. A message without that key throws
     * JSONException, which ends the parse with unreadCount as far as it had got.
     */
    private ArrayList parseMessages(JSONArray mail) throws JSONException {
        unreadCount = 0;
        ArrayList messages = new ArrayList();
        
        for(int i = 0; i < mail.length(); i++) {
            JSONObject message = (JSONObject)mail.get(i);
            HashMap map = new HashMap();

            map.put("JSONObject", message);
            
            if(message.getString("message_viewed").equals("0"))
                unreadCount++;
            
            messages.add(map);
        }
        
        return messages;
    }
    
    /**
     * Titles the messages tab from the mage data cached for this server, not from the list:
     * messages 3 gives Messages (3) and 0 gives plain Messages. getString also accepts the int
     * that updateMessages writes there. A read failure is logged and the title left unchanged.
     */
    private void updateTabTitle() {
        TrApp app = (TrApp) getActivity().getApplication();
        
        ActionBar.Tab messageTab = ((SherlockFragmentActivity) getActivity()).getSupportActionBar().getTabAt(1);
        JSONObject json = app.getJson(server);
        try {
            String messages = json.getJSONObject("data").getJSONObject("mage").getString("messages");
            if(!messages.equals("0"))
                messageTab.setText("Messages ("+messages+")");
            else
                messageTab.setText("Messages");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only status 0 rebuilds the list. Other codes and read errors keep the old list and only
     * dismiss the dialog, with an error toast for a read error or a null json.
     */
    private void updateMessages(JSONObject json) {
        if(json == null) {
            showStatus(true, "There was an error contacting the server");
        }
        else {
            try {
                int statusCode = Integer.parseInt(json.getString("status_code"));
                
                switch(statusCode) {
                    case 0: {
                        JSONObject data = json.getJSONObject("data");
                        final JSONArray messages = data.getJSONArray("messages");
                        final JSONObject serverInfo = data.getJSONObject("server");
                        final String serverName = serverInfo.getString("name");
                        this.messages = parseMessages(messages);

                        final ActionBar.Tab messageTab = ((SherlockFragmentActivity)getActivity()).getSupportActionBar().getTabAt(1);
                        
                        if(unreadCount > 0)
                            messageTab.setText("Messages ("+unreadCount+")");
                        else
                            messageTab.setText("Messages");

                        // Store the unread count in the cached mage data
                        JSONObject mageData = ((TrApp)getActivity().getApplication())
                            .getJson(serverName);
                        // This needs mage data already cached under the response's server name;
                        // with it, the mage tab and updateTabTitle show the same count as this
                        // list.
                        mageData.getJSONObject("data").getJSONObject("mage")
                            .put("messages", unreadCount);
                        
                        messageList = (ListView)rootView.findViewById(R.id.lstMessages);
                        adapter = new MailListAdapter(getActivity(), this.messages);
                        
                        messageList.setAdapter(adapter);
                        // The listener gets the server name from this response for the mail view
                        // it opens.
                        messageList.setOnItemClickListener(new MessageItemClickListener(
                                MessagesTabFragment.this, serverName));
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                showStatus(true, "There was an error reading the messages");
            }
            
            showStatus(true, "");
        }
    }
    
    /**
     * Same fetch pattern as the mage tab, against message.pl with action getMageMessagesInfo; the
     * result returns through MessagesInfoTask to onDataLoaded.
     */
    void loadMessages() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.prefstore), Context.MODE_PRIVATE);
        String uri = "https://" + server + ".the-reincarnation.com/api/message.pl";
        String cookie = prefs.getString("portal_cookie", null);

        HttpRequest request = new HttpRequest(uri);
        request.addParam("action", "getMageMessagesInfo");
        request.addHeader("Cookie", "trubb_trportal=" + cookie);

        JsonFetchTask task = new MessagesInfoTask(this, request, HttpMethod.GET,
                getActivity().getApplication());
        loadingDialog.show();
        task.execute();
    }
    
    void onDataLoaded(JSONObject json) {
        // A fragment that left its activity while loading has nothing to show the data in.
        if(getActivity() == null)
            return;
        TrApp app = (TrApp)getActivity().getApplication();
        
        // Stored in the application's secondary slot for this server, apart from the mage data, so
        // onResume can render it without refetching.
        app.putSecondaryJson(server, json);
        
        updateMessages(json);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_mail_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.view_mage_messagestab, container, false);
        
        setHasOptionsMenu(true);

        // Get the server name from the Intent
        intentExtras = getActivity().getIntent().getExtras();
        // The server extra must be present; it names the API host and the cache slot.
        server = intentExtras.getString("server");
        
        loadingDialog = new ProgressDialog(rootView.getContext());
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        
        return rootView;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                loadMessages();
                break;
                
            case R.id.compose:
                // The compose screen gets only the server, so it opens with no recipient, subject
                // or text filled in.
                Intent intent = new Intent(
                    getActivity().getBaseContext(), WriteMailActivity.class);
                 
                // Pass the server name to the Activity
                intent.putExtra("server", server);
     
                // Start the compose Activity
                startActivity(intent);
                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-renders from the cached messages on each resume, so the list and the unread count are
        // rebuilt after returning from a message or from the compose screen.
        messageData = ((TrApp) getActivity().getApplication()).getSecondaryJson(server);
                    
        if (messageData == null) {
            loadMessages();
        }
        else {
            updateMessages(messageData);
        }
        
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        // Runs at once from the cached mage data; when a fetch was just started, the title shows
        // the count cached before that fetch.
        updateTabTitle();
    }
}
