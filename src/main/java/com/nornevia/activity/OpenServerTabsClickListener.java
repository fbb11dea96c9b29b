/*
 * Click handler bound to one server name; each click starts ViewMageActivityTabs from the clicked
 * view's context and passes that name in the "server" extra.
 */
package com.nornevia.activity;

import android.content.Intent;
import android.view.View;

class OpenServerTabsClickListener implements View.OnClickListener {
    private final String server;

    OpenServerTabsClickListener(String server)
    {
        super();
        this.server = server;
    }

    @Override
    public void onClick(View v) {
        Intent switchActivityIntent = new Intent(v.getContext(), ViewMageActivityTabs.class);
        switchActivityIntent.putExtra("server", server);
        v.getContext().startActivity(switchActivityIntent);
    }
}
