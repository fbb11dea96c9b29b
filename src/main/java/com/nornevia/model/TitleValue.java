/*
 * Splits "title: value" at colons into its trimmed first two parts. Input without a colon throws
 * ArrayIndexOutOfBoundsException at parts[1].
 */
package com.nornevia.model;

public class TitleValue {
	private String title;
	private String value;
	
	public TitleValue(String spec) {
		String[] parts = spec.split(":");
		title = parts[0].trim();
		value = parts[1].trim();
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "Title: " + title + "; " + "Value: " + value;
	}
}
