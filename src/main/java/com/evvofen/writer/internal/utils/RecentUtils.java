/*
 * Keeps most-recent-first lists of strings in the app-pref SharedPreferences file, storing one
 * JSON array under each RecentType key. loadRecent parses the stored array, and addToRecent moves
 * or inserts an entry at the front and then trims to the type's maximum. Every change is written
 * back with commit. When the stored text is not a JSON array, jsonToArray converts older formats
 * for the emoji and Giphy types and rewrites the key in JSON form.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class RecentUtils {
	private final static String TAG = "RecentUtils";
	public final static RecentType TYPE_GIPHY = new RecentType("GiphyRecent", 30);
	public final static RecentType TYPE_STICKER = new RecentType("StickerRecent", 9);
	public final static RecentType TYPE_EMOJI = new RecentType("EmojisRecent", 30);
	public final static RecentType TYPE_EMOJI_WHATSAPP = new RecentType("EmojisRecentWhatsapp", 30);
	public final static RecentType TYPE_EMOJI_WHATSAPP_V2 = new RecentType("EmojisRecentWhatsappV2", 30);
	public final static RecentType TYPE_EMOJI_WHATSAPP_V3 = new RecentType("EmojisRecentWhatsappV3", 30);
	public final static RecentType TYPE_EMOJI_V2 = new RecentType("EmojisRecentV2", 30);

	/**
	 * Pairs the preferences key with the list's size cap: 9 for the sticker type and 30 for every
	 * other type declared here.
	 */
	public static class RecentType {
		String type;
		int max;

		public RecentType(String type, int max) {
			this.type = type;
			this.max = max;
		}
	}

	public static ArrayList<String> loadRecent(RecentType recent, Context c) {
		SharedPreferences prefs = c.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
		// A missing key yields an empty string, which JSONArray rejects, so a first load goes
		// through the fallback in jsonToArray, which then saves its result.
		String json = prefs.getString(recent.type, "");
		return jsonToArray(json, recent, c);
	}

	public static void addToRecent(RecentType recent, Context c, String phrase) {
		ArrayList<String> recentEntriesList = loadRecent(recent, c);
		addToRecent(recent, c, phrase, recentEntriesList);
	}

	/**
	 * Mutates the caller's list in place. remove drops an existing equal entry so that a repeat
	 * moves to the front instead of appearing twice. With max 30, a new 31st entry pushes the
	 * oldest entry off the end.
	 */
	public static void addToRecent(RecentType recent, Context c, String phrase, ArrayList<String> recentEntriesList) {
		recentEntriesList.remove(phrase);
		recentEntriesList.add(0, phrase);
		if (recentEntriesList.size() > recent.max) {
			recentEntriesList.remove(recentEntriesList.size() - 1);
		}
		saveRecent(recent, c, recentEntriesList);
	}

	/**
	 * Unlike addToRecent, this works on a copy and returns it, leaving the caller's list
	 * unchanged.
	 */
	public static ArrayList<String> removeFromRecent(RecentType recent, Context c, String phrase, ArrayList<String> recentEntriesList) {
		ArrayList<String> copiedRecentEntriesList = new ArrayList<>(recentEntriesList);
		copiedRecentEntriesList.remove(phrase);
		saveRecent(recent, c, copiedRecentEntriesList);
		return copiedRecentEntriesList;
	}

	private static void saveRecent(RecentType recent, Context c, ArrayList<String> recentEntriesList) {
		SharedPreferences.Editor prefsEditor = c.getSharedPreferences("app-pref", Context.MODE_PRIVATE).edit();
		prefsEditor.putString(recent.type, ArrayToJson(recentEntriesList));
		// commit writes synchronously, so a loadRecent call right after this sees the new list.
		prefsEditor.commit();
	}

	@SuppressWarnings("ConstantConditions")
	private static ArrayList<String> jsonToArray(String json, RecentType type, Context c) {
		ArrayList<String> recentEntriesList = new ArrayList<>();
		try {
			JSONArray mJsonArray = new JSONArray(json);
			for (int i = 0; i < mJsonArray.length(); i++) {
				String str = mJsonArray.getString(i);
				// Empty entries are skipped when reading the JSON form.
				if (!Utils.isEmpty(str)) {
					recentEntriesList.add(str);
				}
			}
		}
		catch (JSONException e) {
			// backward version
			if (type.equals(TYPE_EMOJI)) {
				// Older emoji data is space-separated text; for example "a b" becomes two entries.
				String[] jsonList = json.split(" ");
				recentEntriesList = new ArrayList<>(Arrays.asList(jsonList));
			}
			else if (type.equals(RecentUtils.TYPE_GIPHY)) {
				// Older Giphy entries come from a string set in a separate preferences file. A set
				// has no order, so the rebuilt list's order is arbitrary, and entries containing
				// /giphy.mp4 are dropped.
				SharedPreferences prefs = c.getSharedPreferences("GIPHY_PREFS", Context.MODE_PRIVATE);

				Set<String> $recents = prefs.getStringSet("recents", null);
				if ($recents != null) {
					recentEntriesList = new ArrayList<>($recents);
					Iterator<String> it = recentEntriesList.iterator();
					while (it.hasNext()) {
						String next = it.next();
						if (next.contains("/giphy.mp4")) {
							it.remove();
						}
					}
				} else recentEntriesList = new ArrayList<>();
			}
			// Saving the converted list as JSON means later loads parse it directly without coming
			// back here.
			saveRecent(type, c, recentEntriesList);
		}
		return recentEntriesList;
	}

	private static String ArrayToJson(ArrayList<String> list) {
		JSONArray jsArray = new JSONArray();

		for (String o : list) {
			jsArray.put(o);
		}
		return jsArray.toString();
	}

	/**
	 * Deletes the key entirely, so the next load takes the fallback path in jsonToArray.
	 */
	public static void removeRecent(RecentType recent, Context c) {
		SharedPreferences.Editor prefsEditor = c.getSharedPreferences("app-pref", Context.MODE_PRIVATE).edit();
		prefsEditor.remove(recent.type);
		prefsEditor.commit();
	}
}
