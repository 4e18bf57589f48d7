/*
 * Parses a JSON array of section objects into FeedSection entries, in array order, and marks each
 * entry as right-to-left from its language code. The second constructor builds an error result
 * through the parent and parses nothing.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.FeedSection;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionsResult extends ContentFeedResult{

	public ArrayList<FeedSection> sections = new ArrayList<FeedSection>();
	
	public SectionsResult(String result) throws JSONException {
		JSONArray jSections = new JSONArray(result);
		JSONObject jSection = null;
		FeedSection section = null;
		
		if (jSections.length() == 0)
			return;
		
		// Each of id, type, name, country and lang is required, so one missing key throws
		// JSONException and aborts the whole parse.
		for(int i = 0; i < jSections.length(); i ++) {
			jSection = jSections.getJSONObject(i);
			
			section = new FeedSection();
			section.id = jSection.getInt("id");
			section.type = jSection.getString("type");
			section.name = jSection.getString("name");
			section.country = jSection.getString("country");
			section.lang = jSection.getString("lang");
			section.isRTL = isRTL(section.lang);
			
			sections.add(section);
		}
	}
	
	/**
	 * Only the codes "he" and "iw" count as right-to-left; null, empty or any other code gives
	 * false.
	 */
	private boolean isRTL(String lang) {
		if (Utils.isEmpty(lang))
			return false;
		
		if (lang.equals("he") || lang.equals("iw"))
			return true;
		
		return false;
	}

	@Override
	public String toString() {
		return sections.toString();
	}
	
	public SectionsResult(int error, String errorMessage) {
		super(error, errorMessage);
	}
}
