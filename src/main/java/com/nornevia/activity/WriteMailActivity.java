/*
 * Composes and sends an in-game message, to a single recipient or to the guild, through the
 * server's message API. onCreate fills the form from optional intent extras and sets up the guild
 * checkbox. The send menu item builds a request from the form's current state and starts a
 * WriteMailRequest behind a non-cancelable Sending dialog. handleResponse turns a reply into a
 * showSendResult call, which dismisses the dialog and either shows an error or confirms the send
 * and closes the screen.
 */
package com.nornevia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nornevia.R;
import com.nornevia.model.JsonFetchTask;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteMailActivity extends SherlockActivity {
    private ProgressDialog progressDialog;
    /**
     * Values from the intent extras used to fill in the form; guildMail true starts the form in
     * guild mode.
     */
    boolean guildMail;
    int mageIdTo;
    String messageText;
    String server;
    String subject;
        
    /**
     * An empty message means success: it confirms with a Message sent toast and closes the screen.
     * Any other message is shown as an error, and the form stays open for another try.
     */
    private void showSendResult(boolean success, String message) {
        progressDialog.dismiss();
        
        if(message != "") {
            Toast.makeText(getApplicationContext(),
                    message, Toast.LENGTH_SHORT).show();            
        }
        else {
            Toast.makeText(getApplicationContext(),
                    "Message sent", Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * A null response means the server could not be reached. status_code arrives as a string: 0 is
     * success and every other code is a send error, as is a reply that can't be read.
     */
    void handleResponse(JSONObject json) {
        if(json == null) {
            showSendResult(true, "There was an error contacting the server");
        }
        else {
            try {
                int statusCode = Integer.parseInt(json.getString("status_code"));
                
                switch(statusCode) {
                    case 0: {
                        showSendResult(true, "");
                        break;
                    }
                    
                    default: {
                        showSendResult(true, "There was an error sending the message");
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                showSendResult(true, "There was an error sending the message");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_mail);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the server name and prefilled values from the Intent
        Intent intent = getIntent();
        // Missing extras read as defaults: 0 for mageIdTo, false for guildMail and null for the
        // strings, which leave those fields empty.
        Bundle bundle = intent.getExtras();
        
        server = bundle.getString("server");
        mageIdTo = bundle.getInt("mageIdTo");
        subject = bundle.getString("subject");
        messageText = bundle.getString("messageText");
        guildMail = bundle.getBoolean("guildMail");
        
        EditText txtTo = (EditText)findViewById(R.id.txtTo);
        
        if(mageIdTo != 0)
            txtTo.setText(Integer.toString(mageIdTo));
        
        if(subject != null) {
            EditText txtSubject = (EditText)findViewById(R.id.txtSubject);
            txtSubject.setText(subject);
        }

        if(messageText != null) {
            EditText txtMessage = (EditText)findViewById(R.id.txtMessage);
            txtMessage.setText(messageText);
        }
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending...");
        progressDialog.setCancelable(false);
        
        final CheckBox chkGuildmail = (CheckBox)findViewById(R.id.chkGuildmail);
        final CheckBox chkAdmins = (CheckBox)findViewById(R.id.chkAdmins);
        final CheckBox chkUrgent = (CheckBox)findViewById(R.id.chkUrgent);
        
        // Guild mode locks the To field, since guild mail is sent without a to parameter. In
        // single mode the admin and urgent options are hidden but keep their space in the layout.
        if(guildMail) {
            chkGuildmail.setChecked(true);
            txtTo.setEnabled(false);
            txtTo.setFocusable(false);
        }
        else {
            chkAdmins.setVisibility(View.INVISIBLE);
            chkUrgent.setVisibility(View.INVISIBLE);
        }
        
        // Later checkbox changes are handled by RecipientToggleListener, which is given the two
        // option boxes and the To field.
        chkGuildmail.setOnCheckedChangeListener(
            new RecipientToggleListener(this, chkAdmins, chkUrgent, txtTo));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu with the send action
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.write_mail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen without sending.
        switch (item.getItemId()) {
            case android.R.id.home:
                // User pressed the button at top-left corner
                finish();
                return true;
                
            case R.id.send:
                // The request is built from the form's state at send time, not from the values the
                // intent filled in.
                EditText txtTo = (EditText)findViewById(R.id.txtTo);
                EditText txtSubject = (EditText)findViewById(R.id.txtSubject);
                EditText txtMessage = (EditText)findViewById(R.id.txtMessage);

                CheckBox chkGuildmail = (CheckBox)findViewById(R.id.chkGuildmail);
                CheckBox chkAdmins = (CheckBox)findViewById(R.id.chkAdmins);
                CheckBox chkUrgent = (CheckBox)findViewById(R.id.chkUrgent);
                
                SharedPreferences prefs = getSharedPreferences(getString(R.string.prefstore), MODE_PRIVATE);
                // The stored portal_cookie is sent as the trubb_trportal cookie, as in the fetches
                // of the mage and messages tabs.
                String cookie = prefs.getString("portal_cookie", null);
                
                HttpRequest request = new HttpRequest("https://" + server + ".the-reincarnation.com/api/message.pl");
                
                String action = "sendMessageSingle";
                
                // Guild mail uses sendMessageGuild and may add urgent=1 and target=ADMINS from the
                // checkboxes, with no to field; otherwise sendMessageSingle sends the To text as
                // typed. Example: guild mode with only Urgent ticked sends action
                // sendMessageGuild, urgent 1, subject and text.
                if(chkGuildmail.isChecked()) {
                    action = "sendMessageGuild";
                    
                    if(chkUrgent.isChecked())
                        request.addParam("urgent", "1");
                    
                    if(chkAdmins.isChecked())
                        request.addParam("target", "ADMINS");
                }
                else {
                    request.addParam("to", txtTo.getText().toString());
                }
                
                request.addParam("action", action);
                request.addParam("subject", txtSubject.getText().toString());
                request.addParam("text", txtMessage.getText().toString());
                request.addHeader("Cookie", "trubb_trportal=" + cookie);
                
                // The Sending dialog is shown before execute, and showSendResult dismisses it once
                // a response is handled.
                JsonFetchTask task = new WriteMailRequest(this, request, HttpMethod.GET, this.getApplication());
                progressDialog.show();
                task.execute();

                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
}
