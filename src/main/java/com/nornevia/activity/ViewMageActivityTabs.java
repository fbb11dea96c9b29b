/*
 * Shows a mage's server as two action-bar tabs, Mage and Messages, each bound to its own fragment
 * through a FragmentTabListener. The server name comes from the launching intent and is
 * capitalised into the title, and the up button closes the screen.
 */
package com.nornevia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nornevia.R;
import com.nornevia.model.FragmentTabListener;

import org.apache.commons.lang3.StringUtils;

public class ViewMageActivityTabs extends SherlockFragmentActivity {

	ActionBar.Tab mageTab;
	ActionBar.Tab messagesTab;
	/**
	 * Both fragments are created with the activity and handed to the tab listeners in onCreate.
	 */
	Fragment mageFragment = new MageTabFragment();
	Fragment messagesFragment = new MessagesTabFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.view_mage_tabs, null);
		setContentView(contentView);
		Bundle extras = getIntent().getExtras();
		// The intent must carry a "server" extra; StringUtils.capitalize upper-cases only its
		// first character.
		String server = extras.getString("server");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		String serverTitle = StringUtils.capitalize(server);
		actionBar.setTitle(serverTitle + " - The Reincarnation");
		mageTab = actionBar.newTab().setText("Mage");
		messagesTab = actionBar.newTab().setText("Messages");

		mageTab.setTabListener(new FragmentTabListener(mageFragment));
		messagesTab.setTabListener(new FragmentTabListener(messagesFragment));

		// Adding the first tab selects it, so the Mage tab is shown first.
		actionBar.addTab(mageTab);
		actionBar.addTab(messagesTab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Refresh is reported as unhandled here so it can reach other menu handlers, such as the
		// tab fragments.
		case R.id.refresh:
			handled = false;
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
