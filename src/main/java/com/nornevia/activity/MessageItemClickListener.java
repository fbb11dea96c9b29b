package com.nornevia.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the selected message and marks it as viewed
 */
class MessageItemClickListener implements AdapterView.OnItemClickListener {
    private final String serverName;
    final MessagesTabFragment fragment;
    
    MessageItemClickListener(MessagesTabFragment fragment, String serverName) {
        this.fragment = fragment;
        this.serverName = serverName;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
            int position, long id) {
        
        // Reads the message object held by the list rows. Setting message_viewed to "1" makes the
        // next parse count it as read.
        JSONObject message = (JSONObject)fragment.adapter.getMail(position).get("JSONObject");
        // Stays 0 if message_index is missing. In that case the viewed flag is also left unset,
        // because the put comes after the parse.
        int messageId = 0;
        
        try {
            messageId = Integer.parseInt(message.getString("message_index"));
            message.put("message_viewed", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Creating a new Intent to switch Activity
        Intent intent = new Intent(
            fragment.getActivity().getBaseContext(), ViewMailActivity.class);
 
        // Pass the server name and message ID to the Activity
        intent.putExtra("server", serverName);
        intent.putExtra("mailId", messageId);
 
        // Start the Detail Activity
        fragment.startActivity(intent);
    }
}
