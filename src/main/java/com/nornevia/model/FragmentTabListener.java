/*
 * Ties one action-bar tab to one fragment. Selecting the tab puts that fragment into
 * fragment_container in place of whatever was there, and unselecting removes it. The transactions
 * are only filled in here and are committed by the caller. Reselecting does nothing.
 */
package com.nornevia.model;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.nornevia.R;

public class FragmentTabListener implements TabListener {
	Fragment fragment;

	public FragmentTabListener(Fragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		ft.replace(R.id.fragment_container, fragment);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		ft.remove(fragment);
	}
}
