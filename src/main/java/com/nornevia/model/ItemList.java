/*
 * Thin wrapper over an untyped ArrayList. getItems returns the live list, so changes made through
 * it show up here.
 */
package com.nornevia.model;

import java.util.ArrayList;

public class ItemList {
	private ArrayList items = new ArrayList();

	public int size() {
		return items.size();
	}

	public void remove(Object item) {
		items.remove(item);
	}

	public ArrayList getItems() {
		return items;
	}

	public void add(Object item) {
		items.add(item);
	}
}
