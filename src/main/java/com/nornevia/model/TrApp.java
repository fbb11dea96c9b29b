/*
 * Application subclass that keeps per-server-type JSON caches for the life of the app process in
 * three maps: one document per type, a secondary one per type, and one per type and arena size.
 * Static members hold the type list, icon ids and small helpers for formatting numbers, opening a
 * URL and finding a type's index.
 */
package com.nornevia.model;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.nornevia.R;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class TrApp extends Application {
	public static String downloadUrl = "http://tr-app.example/TRdroid.apk";
	public static String gcmRegisterUrl = "https://tr-app.example/gcm/register.php";

	// list of server types
	public static String[] serverTypes = { "arch", "beta", "blitz", "guildwar",
			"lightning", "solo" };

	// json contents per type
	private HashMap jsonMap = new HashMap();

	// additional json contents per type
	private HashMap secondaryJsonMap = new HashMap();

	// json contents per type, keyed by arena size
	private HashMap sparseJsonMap = new HashMap();

	// icon resources by name
	public static HashMap iconMap = new HashMap();

	/**
	 * Fills the arena-size map up front with one SparseArray per listed type. getSparseJson and
	 * putSparseJson throw NullPointerException for any other type.
	 */
	public TrApp() {
		for (int i = 0; i < serverTypes.length; i++) {
			sparseJsonMap.put(serverTypes[i], new SparseArray());
		}
	}

	static {
		// Maps upper-case names to drawable resource ids, stored as boxed Integers.
		iconMap.put("ASCENDANT", R.drawable.icon_ascendant);
		iconMap.put("VERDANT", R.drawable.icon_verdant);
		iconMap.put("NETHER", R.drawable.icon_nether);
		iconMap.put("ERADICATION", R.drawable.icon_eradication);
		iconMap.put("PHANTASM", R.drawable.icon_phantasm);
	}

	public static String prettyNumber(int number) {
		// Groups digits by the default locale, so 1234567 becomes "1,234,567" in an English
		// locale.
		NumberFormat format = NumberFormat.getIntegerInstance();
		return format.format(number);
	}

	public static void openUrl(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	public static int indexOfType(String type) {
		for (int i = 0; i < serverTypes.length; i++) {
			if (serverTypes[i].equals(type)) {
				return i;
			}
		}
		// -1 marks a type that is not in serverTypes.
		return -1;
	}

	public JSONObject getJson(String type) {
		return (JSONObject) jsonMap.get(type);
	}

	public JSONObject getSparseJson(String type, Integer arenaSize) {
		SparseArray sparse = (SparseArray) sparseJsonMap.get(type);
		return (JSONObject) sparse.get(arenaSize);
	}

	public void putSparseJson(String type, Integer arenaSize, JSONObject json) {
		((SparseArray) sparseJsonMap.get(type)).put(arenaSize, json);
	}

	public void putJson(String type, JSONObject result) {
		jsonMap.put(type, result);
	}

	public JSONObject getSecondaryJson(String type) {
		return (JSONObject) secondaryJsonMap.get(type);
	}

	public void putSecondaryJson(String type, JSONObject json) {
		secondaryJsonMap.put(type, json);
	}
}
