package com.evvofen.writer.internal.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HTMLUtils {
	public static String removeHtmlFromString(String input) {
		try {
			// URL escapes are decoded first, so "+" becomes a space and a malformed "%" escape
			// leaves the text undecoded.
			try { input = URLDecoder.decode(input, "UTF-8"); } catch (IllegalArgumentException e) {}
			input = input.replaceAll("&quot;", "\"");
			input = input.replaceAll("&amp;", "&");
			input = input.replaceAll("&rsquo;", "\u2019");
			input = input.replaceAll("&nbsp;", "\n");
		} catch (UnsupportedEncodingException e) {}
		return input;
	}
	
	public static String getStringForJson(String input) {
		if (input == null)
			return "";
		// Every double quote becomes "|", and null gives "".
		return input.replaceAll("\"", "|");
	}
}
