/*
 * Sends the typed username and password, with fixed mode and login fields, to the game site's
 * ucp.php login page through a background LoginTask. A new non-cancelable progress dialog is
 * stored in the activity's progressDialog field before the task starts, where code outside this
 * listener can reach it.
 */
package com.nornevia.activity;

import android.app.ProgressDialog;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.nornevia.R;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

/**
 * Listens for the login button click
 */
class LoginClickListener implements View.OnClickListener {
    final LoginActivity loginActivity;
    
    LoginClickListener(LoginActivity activity) {
        this.loginActivity = activity;
    }
    
    @Override
    public void onClick(View view) {
        Editable username = ((EditText)loginActivity.findViewById(R.id.txtUsername)).getText();
        Editable password = ((EditText)loginActivity.findViewById(R.id.txtPassword)).getText();
        HttpRequest request = new HttpRequest("https://www.the-reincarnation.com/ucp.php");
        request.addParam("mode", "login");
        request.addParam("username", username.toString());
        request.addParam("password", password.toString());
        request.addParam("login", "1");
        
        loginActivity.progressDialog = new ProgressDialog(view.getContext());
        loginActivity.progressDialog.setMessage("Loading...");
        loginActivity.progressDialog.setCancelable(false);
        // The username also goes to the task on its own, and the dialog is shown before execute so
        // that it covers the whole request.
        LoginTask task = new LoginTask(
                loginActivity, request, HttpMethod.POST, username.toString());
        loginActivity.progressDialog.show();
        task.execute();
    }
}
