/*
 * Parses a "key=value;option=value;flag" string. The first field gives the key and value, and the
 * remaining fields fill an options map.
 */
package com.nornevia.model;

import java.util.HashMap;

public class KeyValueSpec {
	private String key;
	private String value;
	private HashMap options;
	
	public KeyValueSpec(String spec) {
		String[] fields = spec.split(";");
		String kv = fields[0];
		String[] parts = kv.split("=");
		options = new HashMap();
		key = parts[0].trim();
		// "a = 1; sort=asc; raw" gives key "a", value "1" and options {sort: "asc", raw: null}.
		// Both "a" and "a=b=c" give a null value.
		if (parts.length == 2) {
			value = parts[1].trim();
		} else {
			value = null;
		}
		for (int i = 1; i < fields.length; i++) {
			String[] pair = fields[i].split("=");
			if (pair.length == 2) {
				options.put(pair[0].trim(), pair[1].trim());
			} else {
				options.put(pair[0].trim(), null);
			}
		}
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
}
