/*
 * Opens the main menu page of the server whose name was captured when the listener was built,
 * handing the URL and the clicked view's context to TrApp.openUrl. MageTabFragment binds one of
 * these to the play button on each render.
 */
package com.nornevia.activity;

import android.view.View;

import com.nornevia.model.TrApp;

/**
 * Opens the game's main menu page for the given server
 */
class MainMenuClickListener implements View.OnClickListener {
    private final String serverName;
    final MageTabFragment fragment;
    
    MainMenuClickListener(MageTabFragment fragment, String serverName) {
        this.fragment = fragment;
        this.serverName = serverName;
    }
    
    @Override
    public void onClick(View view) {
        TrApp.openUrl(
            "http://" + serverName + ".the-reincarnation.com/cgi-bin/mainmenu.cgi",
                view.getContext());            
    }    
}
